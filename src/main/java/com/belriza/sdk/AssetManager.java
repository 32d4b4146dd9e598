package com.belriza.sdk;

import android.net.Uri;
import android.util.Log;

import com.belriza.api.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cache folder of the SDK's static assets, such as the images of static prerolls.
 */
public class AssetManager {
  private static final String TAG = AssetManager.class.getSimpleName();

  private final File root;
  /**
   * One thread downloads, so two calls to fetchStaticAssets never write the same file at once.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * @param root the cache folder, made when missing
   * @throws FileNotFoundException when the folder cannot be made
   */
  public AssetManager(File root) throws FileNotFoundException {
    // An existing folder is accepted as it is.
    if (!root.isDirectory() && !root.mkdirs()) {
      throw new FileNotFoundException("Cannot create asset folder " + root);
    }
    this.root = root;
  }

  /**
   * Downloads, in the background, each static asset that the API lists and the cache lacks.
   */
  public void fetchStaticAssets() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          ApiClient api = VoxelSDK.getApiClient();
          for (String url : api.getStaticAssets()) {
            File file = getAssetFile(url);
            // A cached file is never fetched again, even if the server's copy changes.
            if (!file.exists()) {
              // The download goes to a .part file first, so a cut-off download never takes the
              // asset's own name.
              File part = new File(root, file.getName() + ".part");
              api.download(url, part);
              part.renameTo(file);
            }
          }
        } catch (IOException e) {
          Log.w(TAG, "Could not fetch static assets: " + e.getMessage());
        }
      }
    });
  }

  /**
   * @return the file that caches the asset at the URL, whether it is cached yet or not
   */
  public File getAssetFile(String url) {
    // Only the last path segment names the file, so ".../a/x.png" and ".../b/x.png" share x.png.
    return new File(root, Uri.parse(url).getLastPathSegment());
  }
}
