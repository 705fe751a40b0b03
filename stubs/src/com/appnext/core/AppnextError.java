// Stand-in for the AppNext SDK (ad service): loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.appnext.core;

public class AppnextError {
}
