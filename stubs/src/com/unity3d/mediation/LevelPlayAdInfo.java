// Stand-in for Unity LevelPlay (ad service): init succeeds, loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
}
