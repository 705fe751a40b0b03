// Stand-in for the InMobi SDK (ad service): init succeeds, loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
