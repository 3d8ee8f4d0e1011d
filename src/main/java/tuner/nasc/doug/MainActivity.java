/*
 * Runs a four-string ukulele tuner that plays a recorded note for g, C, E and A, either as one
 * looping note on tap or as all four in turn. screenState tracks the shown layout: menu (1), tuner
 * (2) or loading (3). onCreate only starts the consent check, whose result calls showMenu. From
 * the menu, LoadingTask shows the loading layout for two seconds and then builds the tuner screen;
 * back from the tuner runs it again to return to the menu, showing the interstitial first if it is
 * loaded and still pending. Playback shares mediaPlayer, isPlaying, currentNote, currentButton and
 * noteIndex, and sequence steps are chained through delayed handler posts.
 */
package tuner.nasc.doug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import setget.ukuleletuner.R;

public class MainActivity extends Activity {
	// 1 = menu, 2 = tuner screen, 3 = loading screen
	public int screenState = 1;
	AdView adView;
	InterstitialAd interstitialAd = null;
	AdRequest.Builder adRequestBuilder;
	TextView noteLabel;
	/**
	 * Cleared only when the interstitial is shown, so it appears at most once per activity
	 * instance.
	 */
	boolean interstitialPending = true;
	Button playButton;
	/**
	 * Set whenever showMenu runs; onDestroy stops playback only after that has happened.
	 */
	boolean menuShown = false;
	ConsentManager consentManager;
	Handler handler = new Handler();
	String[] notes = { "g", "C", "E", "A" };
	Button[] noteButtons;
	/**
	 * 4 means no sequence is running; during a sequence it is one past the index of the button now
	 * playing, e.g. 2 while C (noteButtons[1]) sounds.
	 */
	int noteIndex = 4;
	// True from a note's start until its player is released, also once a sequence note has ended.
	public boolean isPlaying = false;
	MediaPlayer mediaPlayer = new MediaPlayer();
	Runnable nextStepRunnable;
	/**
	 * Starts as an empty string rather than null, so the first playNote enters the stop branch,
	 * which then does nothing because isPlaying is false.
	 */
	String currentNote = "";
	Button currentButton;

	public void stopPlayback() {
		try {
			// The player is stopped and released only while isPlaying is set; otherwise it has
			// already been released or was never started.
			if (isPlaying && mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				isPlaying = false;
				currentNote = null;
			}
		} catch (Exception e) {
		}
		// Cancels the queued step: the next note or, during the last note, the reset.
		if (noteIndex <= 4)
			handler.removeCallbacks(nextStepRunnable);
	}

	public void enableNoteButtons() {
		for (int i = 0; i < noteButtons.length; ++i) {
			noteButtons[i].setEnabled(true);
		}
	}

	public void resetSequence() {
		// noteIndex - 1 is the button playing when a sequence is stopped early, or the last button
		// (A) when the reset runs after the final step or while idle.
		noteButtons[noteIndex - 1].setTextColor(Color.BLACK);
		if (isPlaying) {
			mediaPlayer.stop();
			mediaPlayer.release();
			isPlaying = false;
			noteLabel.setText("");
			if (noteIndex <= 4)
				handler.removeCallbacks(nextStepRunnable);
		}
		currentNote = null;
		noteIndex = 4;
		playButton.setTextColor(Color.BLACK);
		playButton.setText("PLAY Sequence");
		enableNoteButtons();
	}

	public void playNote(String note, final Button button, final boolean loop) {
		try {
			if (currentNote != null) {
				if (isPlaying) {
					mediaPlayer.stop();
					mediaPlayer.release();
					isPlaying = false;
					currentButton.setTextColor(Color.BLACK);
					noteLabel.setText("");
					// Tapping the note that is already playing only stops it; a sequence step
					// (loop false) plays it again.
					if (loop && note.equals(currentNote)) {
						currentNote = null;
						return;
					}
				}
			}
			if (note != null) {
				// A released player cannot be reused, so each note gets a new MediaPlayer.
				mediaPlayer = new MediaPlayer();
				button.setTextColor(Color.RED);
				currentButton = button;
				String fileName = note.toLowerCase();
				noteLabel.setText(note);
				// The lowercased note text names the asset: C plays c.mp3 and g plays g.mp3.
				AssetFileDescriptor afd = getAssets().openFd(fileName + ".mp3");
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				// prepare and start run in a later pass of the main loop. isPlaying and
				// currentNote are set only once start succeeds, so a failure there leaves the note
				// counted as not playing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mediaPlayer.prepare();
							mediaPlayer.setVolume(1.0f, 1.0f);
							// Tapped notes loop until they are tapped again; sequence notes play
							// once inside their six-second slot.
							mediaPlayer.setLooping(loop);
							mediaPlayer.start();
							isPlaying = true;
							currentNote = note;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	// Plays the four strings one after another, six seconds each
	public void playSequence(String startNote) {
		// Only g starts a new sequence: it disables the note buttons, sets noteIndex to 0 and
		// turns the play button into STOP. Later steps arrive with C, E or A and skip this setup.
		if (startNote.equals("g")) {
			disableNoteButtons();
			noteIndex = 0;
			playButton.setTextColor(Color.RED);
			playButton.setText("STOP");
		}
		playNote(startNote, noteButtons[noteIndex], false);
		// After noteButtons[noteIndex] starts, the index moves on. From g (0) it becomes 1, so the
		// next step plays notes[1], C; after A (3) it reaches 4, and the queued step is
		// resetSequence instead.
		if (++noteIndex < 4)
			nextStepRunnable = new Runnable() {
				@Override
				public void run() {
					playSequence(notes[noteIndex]);
				}
			};
		else
			nextStepRunnable = new Runnable() {
				@Override
				public void run() {
					resetSequence();
				}
			};
		// stopPlayback and resetSequence remove this runnable, which ends the chain.
		handler.postDelayed(nextStepRunnable, 6 * 1000);
	}

	public void showTunerScreen() {
		screenState = 2;
		// The layout is inflated anew on every visit, so noteButtons and playButton are rebuilt
		// each time.
		setContentView(R.layout.activity_main);
		noteLabel = findViewById(R.id.letter_E);
		LinearLayout adContainer = findViewById(R.id.adMob);
		// adView is shared across visits and a view can have only one parent, so it is detached
		// from its old container, and a fresh ad is loaded, before it is added here.
		if (adView.getParent() != null) {
			((LinearLayout) adView.getParent()).removeView(adView);
			adView.loadAd(adRequestBuilder.build());
		}
		adContainer.addView(adView);
		final LinearLayout strings = findViewById(R.id.lay);
		for (int i = 0; i < 1; ++i) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			final LinearLayout align = new LinearLayout(this);
			align.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.weight = 1.0f;
			align.setLayoutParams(lp);
			// Buttons are stored in the same order as notes, so noteIndex addresses both arrays
			// alike.
			noteButtons = new Button[notes.length];
			for (int j = 0; j < notes.length; j++) {
				final LinearLayout div = new LinearLayout(this);
				div.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.CENTER;
				lp2.weight = 0.3f;
				div.setLayoutParams(lp2);
				final Button button = new Button(this);
				noteButtons[j] = button;
				button.setText(notes[j]);
				button.setLayoutParams(lp2);
				div.addView(button);
				align.addView(div);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						playNote(button.getText().toString(), button, true);
					}
				});
			}
			row.addView(align);
			strings.addView(row);
		}
		final LinearLayout playButtonBar = new LinearLayout(this);
		playButtonBar.setOrientation(LinearLayout.HORIZONTAL);
		playButtonBar.setGravity(Gravity.BOTTOM);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;
		playButtonBar.setLayoutParams(params);
		playButton = new Button(this);
		playButton.setText("PLAY Sequence");
		playButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		playButtonBar.addView(playButton);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the mode: PLAY Sequence starts at g, and STOP resets.
				if (playButton.getText().equals("PLAY Sequence")) {
					playSequence("g");
				} else {
					resetSequence();
				}
			}
		});
		strings.addView(playButtonBar);
	}

	public void showLoadingScreen() {
		screenState = 3;
		setContentView(R.layout.loading);
	}

	@Override
	public void onBackPressed() {
		// Back closes the app from the menu, returns to the menu from the tuner, and is ignored on
		// the loading screen.
		if (screenState == 1) {
			onDestroy();
		} else if (screenState == 2) {
			stopPlayback();
			new LoadingTask().execute("");
		}
	}

	public void showMenu() {
		menuShown = true;
		// The ad objects are made on the first call only; the banner is configured and loaded once
		// the ads SDK reports that initialization is complete.
		if (adView == null) {
			MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
					.setMaxAdContentRating("G").build());
			adView = new AdView(this);
			MobileAds.initialize(this,
					new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
							adView.setAdSize(AdSize.BANNER);
							adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
							adRequestBuilder = new AdRequest.Builder();
							adView.setAdListener(new AdListener() {
								@Override
								public void onAdOpened() {
									// Opening the banner stops any playing note or sequence.
									stopPlayback();
								}
							});
							adView.loadAd(new AdRequest.Builder()
									.build());
						}
					});
		}
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// Closing the interstitial opens the menu, which was held back while the ad
					// was shown.
					showMenu();
				}
			});
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		screenState = 1;
		setContentView(R.layout.menu);
		Button btnRevoke = findViewById(R.id.revokeButton);
		btnRevoke.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// false keeps the menu when Yes is chosen; REVOKE stores false and closes the
				// activity.
				consentManager.showConsentDialog("REVOKE", "YES, Continue.",
						false);
			}
		});
		Button btStart = findViewById(R.id.btStart);
		btStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadingTask().execute("");
			}
		});
		Button btFechar = findViewById(R.id.btFechar);
		btFechar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.this.onDestroy();
			}
		});
		Button btSobre = findViewById(R.id.btSobre);
		btSobre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("About")
						.setMessage("Ukulele turner g C E A.")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton("OK", null).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuShown = false;
		consentManager = new ConsentManager(this);
		// No content view is set here; the consent check shows the dialog or the menu about 500 ms
		// later.
		consentManager.scheduleConsentCheck();
	}

	public void disableNoteButtons() {
		for (int i = 0; i < noteButtons.length; i++) {
			noteButtons[i].setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		if (menuShown)
			stopPlayback();
		System.gc();
		super.onDestroy();
		// Calling finish after super.onDestroy lets the buttons that call onDestroy directly close
		// the activity.
		super.finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Shows the loading screen for two seconds, then switches between menu and tuner screen
	class LoadingTask extends AsyncTask<String, Void, String> {
		public int startScreen = 1;

		public LoadingTask() {
			// The screen is captured before onPreExecute switches screenState to 3, so
			// onPostExecute knows which way to go.
			startScreen = screenState;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Sleeps two seconds off the main thread; an interruption only shortens the wait.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (startScreen == 1) {
				showTunerScreen();
			} else {
				// Coming from the tuner, the interstitial is shown once if it is loaded, and its
				// close handler opens the menu; otherwise the menu opens straight away.
				if (interstitialPending && interstitialAd.isLoaded()) {
					interstitialPending = false;
					interstitialAd.show();
				} else {
					showMenu();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingScreen();
		}
	}
}
