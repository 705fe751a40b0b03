// Stand-in for the IronSource SDK (ad service): a rewarded video is always available; showing it opens, rewards and closes at once.
package com.ironsource.mediationsdk.model;

public class Placement {
}
