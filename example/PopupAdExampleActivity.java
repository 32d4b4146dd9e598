/*
 * Builds a one-TextView screen and, in onCreate, sets up a PopupAd for ZONE. The country, city,
 * keywords and test mode are all set before presentAd is called. Each listener callback prints its
 * own name, and that output is what the example shows.
 */
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tordetec.appsponsorsdk.PopupAd;

/**
 * An app screen that shows a popup ad of a zone, with a few targeting values, and prints what the
 * ad's listener hears.
 */
public class PopupAdExampleActivity extends Activity {
  /**
   * PopupAdExample keys its bid server map by this value, so the two must match.
   */
  static final String ZONE = "voxel-zone";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText("Popup ad example");
    setContentView(text);

    PopupAd ad = new PopupAd(this, ZONE);
    ad.setPopupAdListener(new PopupAd.PopupAdListener() {
      public void didCacheInterstitial() { System.out.println("didCacheInterstitial"); }
      public void didFailToLoad(Exception e) { System.out.println("didFailToLoad: " + e.getMessage()); }
      public void didClickInterstitial() { System.out.println("didClickInterstitial"); }
      public void didCloseInterstitial() { System.out.println("didCloseInterstitial"); }
      public void willDisappear() { System.out.println("willDisappear"); }
      public void willAppear() { System.out.println("willAppear"); }
    });
    ad.setCountry("US");
    ad.setCity("Fresno");
    ad.setKeywords("games,puzzle");
    ad.testMode(true);
    // Called last, after the listener and the targeting values are in place.
    ad.presentAd();
  }
}
