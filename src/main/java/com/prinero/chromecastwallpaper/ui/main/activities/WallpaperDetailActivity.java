/*
 * Shows one wallpaper fetched by ID from a Retrofit service and lets the user set it as the system
 * wallpaper, download it or share its link, reporting each use back to the service as an
 * incremented count. The ID arrives as an intent extra, and onCreate requests the detail
 * asynchronously; the response fills in the image, the tags and the count that later actions
 * raise. Every action passes the same gate: it runs if the wallpaper was unlocked before, if the
 * stored quota isn't exceeded, or if no rewarded ad is loaded. Otherwise a dialog offers a
 * rewarded ad, and earning its reward marks the wallpaper unlocked in storage. Downloads go
 * through the system DownloadManager, and a receiver registered in onCreate and removed in
 * onDestroy reports when they finish.
 */
package com.prinero.chromecastwallpaper.ui.main.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.model.WallpaperDetail;
import com.prinero.chromecastwallpaper.services.RetrofitClientInstance;
import com.prinero.chromecastwallpaper.services.WallPaperManager;
import com.prinero.chromecastwallpaper.ui.main.config.WallpaperConstants;
import com.prinero.chromecastwallpaper.util.NetworkHelper;
import com.prinero.chromecastwallpaper.util.StorageHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WallpaperDetailActivity extends AppCompatActivity {

    private LinearLayout mSetAsWallpaperBtn, mSave, mShare;
    private Intent mIntent;
    private WallPaperManager mWallPaperManager;
    private WallpaperDetail mWallPaperDetail;
    /**
     * Set from the intent extra in onCreate and used as the key for the detail request, the unlock
     * record and the count update.
     */
    private String mWallPaperPublicID = "";
    /**
     * Id of the most recent DownloadManager request; the receiver compares each completion against
     * it.
     */
    private long downloadID;
    /**
     * Holds the count last read from the detail; each addCountToImage call raises it by one before
     * sending.
     */
    private int mLikedCount = -1;
    private ArrayList<Chip> mTags = new ArrayList<>();
    /**
     * Toggled by taps on the image; true means the window has the fullscreen flag and the tool
     * area and back button are hidden.
     */
    private boolean isImageFullScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_detail);

        // Without a connection, a dialog whose OK button closes the screen is shown, and the setup
        // below still runs behind it.
        if (!NetworkHelper.getInstance().isInternetAvailable()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Your device seems can't connect the Internet, please try again later");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            alertDialog.show();
        }

        ImageView imageView = findViewById(R.id.wallpaper_detail_image);
        ImageView backBtn = findViewById(R.id.back_btn);
        LinearLayout toolArea = findViewById(R.id.wallpaper_detail_tool);
        getSupportActionBar().hide();

        mIntent = getIntent();
        if (mIntent != null && mIntent.hasExtra(WallpaperConstants.KEY_WALLPAPER_DETAIL_INTENT)) {
            mWallPaperPublicID = mIntent.getStringExtra(WallpaperConstants.KEY_WALLPAPER_DETAIL_INTENT);
        }
        // Both gate flags are read once here. The unlock flag changes later only after an earned
        // reward, and isWithinQuota is not recomputed, so quota used on this screen takes effect
        // the next time it opens.
        isWallpaperUnlockedBefore = StorageHelper.getInstance().isWallpaperUnlocked(WallpaperDetailActivity.this, mWallPaperPublicID);
        // A used count equal to the quota still counts as within it.
        if (StorageHelper.getInstance().getUsedQuota(WallpaperDetailActivity.this) <= WallpaperConstants.quota) {
            isWithinQuota = true;
        } else {
            isWithinQuota = false;
        }

        mWallPaperManager = RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);

        // The request runs asynchronously, so everything that depends on the detail is set up
        // inside the callback, after the button listeners below are already attached.
        mWallPaperManager.getWallPaperDetail(mWallPaperPublicID).enqueue(new Callback<WallpaperDetail>() {
            @Override
            public void onResponse(Call<WallpaperDetail> call, Response<WallpaperDetail> response) {

                // mLikedCount stays -1 until a response with a body arrives. addCountToImage sends
                // nothing while it is -1, and share and save do nothing while mWallPaperDetail is null.
                mWallPaperDetail = response.body();
                if (mWallPaperDetail == null) {
                    return;
                }
                com.prinero.chromecastwallpaper.model.Context context = mWallPaperDetail.getContext();

                if (context == null) {
                    mLikedCount = 0;
                } else {
                    // The count arrives as a string and is parsed: "7" becomes 7, so the next
                    // action sends 8.
                    mLikedCount = Integer.valueOf(mWallPaperDetail.getContext().getCustom().getCount());
                }

                // Picasso holds targets only by weak reference, so this one is kept in mTarget to
                // stop it being collected before the full bitmap arrives; that bitmap is what
                // setBitmap later uses.
                mTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        mBitmap = bitmap;
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                Picasso.with(WallpaperDetailActivity.this)
                        .load(mWallPaperDetail.getSecureUrl())
                        .into(mTarget);
                // A second load of the same URL fills the on-screen view, scaled and cropped to
                // fit, with an animated placeholder while it loads.
                Picasso.with(WallpaperDetailActivity.this)
                        .load(mWallPaperDetail.getSecureUrl())
                        .fit().noFade().centerCrop().placeholder(R.drawable.progress_animation)
                        .into(imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // Fades the image in over one second from fully transparent; the
                                // fullscreen tap toggle is attached only once this load has
                                // succeeded.
                                imageView.setAlpha(0f);
                                imageView.animate().setDuration(1000).alpha(1f).start();
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(isImageFullScreen) {
                                            WallpaperDetailActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                            isImageFullScreen = false;
                                            toolArea.setVisibility(View.VISIBLE);
                                            backBtn.setVisibility(View.VISIBLE);
                                        } else {
                                            isImageFullScreen = true;
                                            WallpaperDetailActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                            toolArea.setVisibility(View.INVISIBLE);
                                            backBtn.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                            }
                        });


                ChipGroup chipGroup = findViewById(R.id.wallpaper_tags);

                // One chip per tag, added in the order the response lists them.
                for (int i = 0; i < mWallPaperDetail.getTags().length; i++) {
                    Chip chip = new Chip(WallpaperDetailActivity.this);
                    chip.setText(mWallPaperDetail.getTags()[i]);
                    chipGroup.addView(chip);
                }
            }

            @Override
            public void onFailure(Call<WallpaperDetail> call, Throwable t) {
                // After a failure mWallPaperDetail stays null and mBitmap stays unset, so the
                // buttons below do nothing.
                Toast.makeText(WallpaperDetailActivity.this, "Failed to call API", Toast.LENGTH_LONG).show();
            }
        });

        mSetAsWallpaperBtn = findViewById(R.id.btn_set_as_wallpaper);
        mSetAsWallpaperBtn.setOnClickListener(v -> {
            // The action goes ahead if the wallpaper was unlocked earlier, the quota isn't
            // exceeded, or no rewarded ad has loaded (yet or at all), so a missing ad never blocks
            // the user.
            if(isWallpaperUnlockedBefore || isWithinQuota || rewardedAd == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WallpaperDetailActivity.this);
                builder.setTitle(R.string.setup_wallpaper_now)
                        .setMessage(R.string.lock_and_home)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is set until the full bitmap has loaded.
                                if (mBitmap == null) {
                                    return;
                                }
                                WallpaperManager wallPaperManager = WallpaperManager.getInstance(getApplicationContext());
                                try {
                                    wallPaperManager.setBitmap(mBitmap);
                                    Toast.makeText(WallpaperDetailActivity.this, getResources().getText(R.string.set_wallpaper_done), Toast.LENGTH_SHORT).show();
                                    addCountToImage();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                // The quota is counted as soon as the confirmation dialog is shown, whether or not
                // the user then confirms.
                StorageHelper.getInstance().addUsedQuota(this);
            } else {
                showRewardAd();
            }
        });

        mSave = findViewById(R.id.btn_save);
        mSave.setOnClickListener(v -> {
            if (mWallPaperDetail == null) {
                return;
            }
            if(isWallpaperUnlockedBefore || isWithinQuota || rewardedAd == null) {
                // The download may wait for the permission answer, but the count and quota are
                // recorded right away.
                permissionRequest();
                addCountToImage();
                StorageHelper.getInstance().addUsedQuota(this);
            } else {
                showRewardAd();
            }
        });

        mShare = findViewById(R.id.btn_share);
        mShare.setOnClickListener(v -> {
            if (mWallPaperDetail == null) {
                return;
            }
            if (isWallpaperUnlockedBefore || isWithinQuota || rewardedAd == null) {
                addCountToImage();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Only the image's URL is put in the stream extra, typed as JPEG; no local file is
                // involved.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mWallPaperDetail.getSecureUrl()));
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.app_name)));
                StorageHelper.getInstance().addUsedQuota(this);
            } else {
                showRewardAd();
            }
        });

        backBtn.bringToFront();
        backBtn.setOnClickListener(v -> {
            finish();
        });

        // Receives every system download completion; onDownloadComplete filters them by
        // downloadID.
        registerReceiver(onDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The ad loads in the background; until it arrives, rewardedAd is null and the gate lets
        // every action through.
        prepareRewardAd();
    }

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private boolean isWallpaperUnlockedBefore = false;
    private boolean isWithinQuota = true;

    private RewardedAd rewardedAd;
    /**
     * Loads one rewarded ad into rewardedAd; a failed load leaves it null, which opens the action
     * gate and sends showRewardAd's Yes button to showAlert.
     */
    private void prepareRewardAd() {
        RewardedAd.load(this, AD_UNIT_ID,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d(">>>>>> ad", "Ad was loaded.");
                    }
                });
    }

    /**
     * Yes shows the loaded ad, or the closing alert when none is loaded; No only dismisses the
     * dialog.
     */
    private void showRewardAd() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.icon_movie)
                .setMessage("You have downloaded/shared/set wallpaper too much today! \n\nWatch a short Ad to continue or comeback!")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(rewardedAd == null) {
                            showAlert();
                        } else {
                            rewardedAd.show(WallpaperDetailActivity.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                    // The reward only records the unlock and refreshes the flag.
                                    // The user then taps the action again, and the gate now lets
                                    // it through for this wallpaper.
                                    StorageHelper.getInstance().storeUnlockWallpaper(WallpaperDetailActivity.this, mWallPaperPublicID);
                                    isWallpaperUnlockedBefore = StorageHelper.getInstance().isWallpaperUnlocked(WallpaperDetailActivity.this, mWallPaperPublicID);
                                }
                            });
                            // A rewarded ad shows only once, so the next prompt needs a new one.
                            prepareRewardAd();
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Tapping Yes closes the whole screen, not just the dialog.
     */
    private void showAlert() {
        new androidx.appcompat.app.AlertDialog.Builder(WallpaperDetailActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.try_again)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Raises the local count before sending, so repeated actions send successive values: a count
     * of 7 sends "count=8", then "count=9". The response is only logged, and the local value is
     * never replaced by the server's.
     */
    final void addCountToImage() {
        if (mLikedCount != -1) {
            mLikedCount++;
            mWallPaperManager.updateCount(mWallPaperPublicID, "count=" + mLikedCount).enqueue(new Callback<WallpaperDetail>() {
                @Override
                public void onResponse(Call<WallpaperDetail> call, Response<WallpaperDetail> response) {
                    Log.d(">>>>", String.valueOf(response));
                }

                @Override
                public void onFailure(Call<WallpaperDetail> call, Throwable t) {
                    Log.d(">>>>", String.valueOf(t));
                }
            });
        }
    }

    private Target mTarget;

    /**
     * Completions of downloads not started here also arrive, and the id check ignores them.
     */
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadID == id) {
                Toast.makeText(WallpaperDetailActivity.this, "Download Completed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Full-size bitmap captured by mTarget; the set-as-wallpaper dialog does nothing while it is
     * null.
     */
    Bitmap mBitmap;

    /**
     * Saves the wallpaper to the public Pictures directory through the system DownloadManager. The
     * file is named from the last path segment of the public ID plus the format: an ID of "a/b"
     * with format "jpg" gives "b.jpg".
     */
    private void downloadImage() {
        String savePath = Environment.DIRECTORY_PICTURES;
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(mWallPaperDetail.getPublicID());
        String filename = file.getName() + "." + mWallPaperDetail.getFormat();
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(mWallPaperDetail.getSecureUrl()))
                        .setTitle(filename)// Title of the Download Notification
                        .setDescription("Downloading")// Description of the Download Notification
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)// Visibility of the download Notification
                        .setDestinationInExternalPublicDir(savePath, filename)// Destination of the downloaded file
                        .setRequiresCharging(false)// Set if charging is required to begin the download
                        .setAllowedOverMetered(true)// Set if download is allowed on Mobile network
                        .setAllowedOverRoaming(true);// Set if download is allowed on roaming network

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id replaces any earlier one, so only the newest download gets the
        // completion toast.
        downloadID = downloadManager.enqueue(request);// enqueue puts the download request in the queue.


    }

    private void permissionRequest() {
        // Below API 23 the permission comes with the install. On API 23 and above, without it, the
        // download waits for the user's answer in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult, which downloads only if
                // the first result is a grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            } else {
                downloadImage();
            }
        } else {
            downloadImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, so the length check stops a
        // cancelled request from starting a download.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadImage();
        }
    }

    /**
     * Uses the label's string resource when one is set (labelRes non-zero), otherwise the literal
     * label text.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver doesn't outlive the activity.
        unregisterReceiver(onDownloadComplete);
    }

}
