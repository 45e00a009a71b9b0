// Stand-in for the ads SDK (not served by any registry): no ad network is reached.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
