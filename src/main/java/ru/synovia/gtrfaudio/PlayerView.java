/*
 * A FrameLayout that holds the audio player and swaps its one child among three layouts with scene
 * transitions: a mini player (scene1), a full player (scene2), and a preview player (scene3).
 * scene3 is used when the stored player id differs from mAudioId, and it takes its content from
 * the stored current list. Playback reports arrive through setState and setMetaDate and update the
 * seek bar, time labels and play/pause icon. User actions are passed back to the activity through
 * setFilePlay, tooglePlayPause, skipToNext, skipToPrev, seekTo and startTimer. Shared preferences
 * hold the selected track (AUDIO_ID_PLAYER, PART_PLAYER) and the playing one (AUDIO_ID_CURRENT,
 * PART_CURRENT, AUDIO_LIST_CURRENT), and many branches compare the two. setActivity and
 * setFakeMiniPlayer must be called before any show method, and favourites are read and written
 * through RoomThreade, which runs a background task and then a UI task.
 */
package ru.synovia.gtrfaudio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Scene;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.adapter.PlayerAdapter;
import ru.synovia.gtrfaudio.core.CustomTypefaceSpan;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.core.SimpleSpanBuilder;
import ru.synovia.gtrfaudio.fragment.FullDescFragment;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

/**
 * Its only child is the inflated scene layout, so getChildCount() == 0 means nothing is shown yet.
 * Every widget lookup depends on which scene is currently inflated, and the static flags below say
 * which one that is.
 */
public class PlayerView extends FrameLayout { 

	/**
	 * Used when the view is inflated from XML. No state is set up here: data, the activity and the
	 * external mini-player view all arrive later through setters and the show methods.
	 */
	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True while the user drags the seek bar. setState then leaves the progress alone, so playback
	 * reports do not move the thumb out from under the finger.
	 */
	private boolean isTrackingTouchSeekBar = false;
	/**
	 * Id of the audio this view displays. Controls act only when it equals the non-zero
	 * AUDIO_ID_PLAYER preference.
	 */
	private int mAudioId;
	/**
	 * List in which mAudioModel is looked up and across which next and previous wrap. A null list
	 * passed to setAudioData leaves the old one in place.
	 */
	private ArrayList<AudioModel> mAudioList;
	/**
	 * Index into mAudioModel.files of the part shown; it is also the recycler row to scroll to.
	 */
	public int mPart;
	/**
	 * Playback position in whole seconds, taken from the session position in milliseconds divided
	 * by 1000.
	 */
	private int mPosition;
	/**
	 * Duration in seconds of the shown part, from metadata or from the file entry; initView uses
	 * it as the seek bar maximum.
	 */
	private int mDuration;
	/**
	 * Last audio_id recorded by setAudioData while a scene was inflated. STATE_STOPPED resets it
	 * to 0.
	 */
	private int hashAudioModel;
	private View buffering;
	/**
	 * External view whose visibility is kept equal to this view's. It must be set before
	 * showMiniPlayer, close, GoneVisible or a stop state.
	 */
	private View fakeMiniPlayer;
	/**
	 * Set by showFakeBigPlayer and cleared by hideBigPlayer or by the first play press. While it
	 * is set, play (or starting an end-of-track timer) first loads a list into the player through
	 * setFilePlay.
	 */
	private boolean flag_start = false;
	/**
	 * True after STATE_PLAYING and false after STATE_STOPPED. hideBigPlayer uses it to choose
	 * between collapsing to the mini player and removing the player entirely.
	 */
	private boolean flag_play= false;
	/**
	 * Set at the first collapse to the mini player. Until then showBigPlayer re-reads the
	 * big-layout base sizes and hideBigPlayer reads the mini ones. Afterwards the stored bases are
	 * reused, so adding koef never compounds.
	 */
	private boolean flag_create= false;
	/**
	 * Guards the base-size capture in FakePlayer; only hideBigPlayer's collapse sets it.
	 */
	private boolean flag_create_fake= false;
	/**
	 * Set by FakePlayer when the preview description was clipped. The next big-layout
	 * setDataToPlayer reuses current_lines_comp instead of measuring again, then clears it.
	 */
	private boolean flag_button_text= false;
	/**
	 * Line count that fits in the preview description box, computed in FakePlayer; -1 until then.
	 */
	private int current_lines_comp = -1;
	public boolean isPlay;
	/**
	 * Static, so every PlayerView and the static checkFavorite share which layout is shown. True
	 * only while scene2 is inflated.
	 */
	private static boolean isBigPlayerShow;
	/**
	 * Part of the timer-icon condition: the icon is on when this is true and TIME_TIMER is not -1,
	 * or when the IS_TIMER preference is true.
	 */
	public boolean isTimer;
	/**
	 * True only while the preview layout (scene3) is shown; never true together with
	 * isBigPlayerShow.
	 */
	private static boolean isFakeBigPlayerShow;
	/**
	 * Static so that the static checkFavorite can read the displayed audio's id.
	 */
	private static AudioModel mAudioModel;
	private PlayerAdapter adapter = null;
    private PlayerAdapter adapter_fake = null;
	private TextView time_now;
	private TextView time_end;
	private ImageView playPause;
	/**
	 * Static for the same reason: checkFavorite updates this icon from a UI task.
	 */
	private static ImageView favorite;
	private RecyclerView recyclerView;
	private ImageView timer;
	private ProgressBar seek_bar;
	/**
	 * Integer "size" preference, added in pixels to every base text size.
	 */
	private float koef;
	/**
	 * Base pixel sizes read from the big or preview layout before koef is added; textSize always
	 * applies base + koef.
	 */
	private float title_text;
	private float desc_text;
	private float time_now_text;
	private float subtitle_text;
	private float time_end_text;
	private float button_text;

	/**
	 * Base pixel sizes of the mini layout's title and subtitle, read once.
	 */
	private float title_mini_text;

	private float subtitle_mini_text;

	/**
	 * Static activity reference that every instance and the static checkFavorite use for
	 * preferences, the database and playback calls.
	 */
	private static MainActivity mActivity;

	/**
	 * Returns VISIBLE only when the big or preview layout is up and its container is visible. The
	 * mini player always reports GONE.
	 */
	public int getVisibilityPlayer() {
		if (isBigPlayerShow || isFakeBigPlayerShow) {

			if(findViewById(R.id.container_player) != null) {
				return findViewById(R.id.container_player).getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE;
			} else {
				return View.GONE;
			}
		} else {
			return View.GONE;
		}
	}

	/**
	 * Does nothing until a scene is inflated; otherwise sets the container and the external
	 * mini-player view to the same visibility.
	 */
	public void setVisibilityPlayer(int visibility) {
		if(findViewById(R.id.container_player) != null) {
			findViewById(R.id.container_player).setVisibility(visibility);

			fakeMiniPlayer.setVisibility(visibility);
		}
	}

	/**
	 * Makes this view visible. When it is empty, inflates scene1 once, resets both layout flags
	 * and makes a tap on the container expand to the big player. When a scene already exists it
	 * only rebinds widgets. showBigPlayer and showFakeBigPlayer call this first so a scene exists
	 * to transition from.
	 */
	public void showMiniPlayer(){
		Log.d("showMiniPlayer", getChildCount(), isBigPlayerShow);
		this.setVisibility(View.VISIBLE);
		if (this.getChildCount() == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mfacelessView = inflater.inflate(R.layout.scene1, this, false);
			fakeMiniPlayer.setVisibility(View.VISIBLE);
			addView(mfacelessView);
			isBigPlayerShow = false;
			isFakeBigPlayerShow = false;

			// Must follow addView: initView finds its widgets inside the newly added scene.
			initView();

			findViewById(R.id.container_player).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showBigPlayer();

				}
			});
		} else {
			initView();
		}
	}
	/**
	 * Opens the player for the audio in mAudioId. If that audio is the one loaded in the player,
	 * the real big layout is shown; otherwise the preview layout scene3 is shown. flag_start marks
	 * that the first play press must load a list.
	 */
	public void showFakeBigPlayer(){
		flag_start = true;
		Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.SHOW_MINI_PLAYER, false).commit();
		showMiniPlayer();
		int current_lesson = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
		// Takes the real player only when AUDIO_ID_PLAYER is non-zero and equals mAudioId. For
		// example, a stored 0 or any other id leads to the preview scene.
		if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == mAudioId && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!=0) {

			showBigPlayer();
		}else {
			Scene mScene = Scene.getSceneForLayout(this, R.layout.scene3, getContext());

			// Runs once scene3 has replaced the current layout. The flags are set first because
			// setDataToPlayer, initView and checkFavorite all branch on them. FakePlayer then
			// fills the preview-only widgets.
			mScene.setEnterAction(new Runnable() {
				@Override
				public void run() {
					Log.d("showBigPlayer setEnterAction");

					isBigPlayerShow = false;
					isFakeBigPlayerShow = true;
					setDataToPlayer();

					initView();
					FakePlayer();
					findViewById(R.id.btn_close_player).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							hideBigPlayer();

						}
					});
				}
			});
			mScene.setExitAction(new Runnable() {
				@Override
				public void run() {
					Log.d("showBigPlayer setExitAction");
				}
			});
			// Fade and bounds change run together over 400 ms; hideBigPlayer posts its relayout
			// after the same 400 ms.
			TransitionSet transitionSet = new TransitionSet();
			transitionSet.addTransition(new Fade());
			transitionSet.addTransition(new ChangeBounds());
			transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
			transitionSet.setDuration(400);

			transitionSet.setInterpolator(new AccelerateInterpolator());
			TransitionManager.go(mScene, transitionSet);
		}
	}

	/**
	 * Expands to scene2. When called from the preview layout, the SHOW_MINI_PLAYER preference is
	 * left alone and the transition has duration 0, so the switch is instant.
	 */
	public void showBigPlayer() {
		Log.d("showBigPlayer");
		boolean flag_show_fake_big_player = false;
		if (isFakeBigPlayerShow){
			flag_show_fake_big_player = true;
		}
		if(!flag_show_fake_big_player)
			Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putBoolean(Utils.SHOW_MINI_PLAYER, false).commit();
		// Ensures a scene exists and widgets are bound before the transition starts.
		showMiniPlayer();

		Scene mScene = Scene.getSceneForLayout(this, R.layout.scene2, getContext());
		// Runs after scene2 is inflated. The flags are set first so checkFavorite and
		// setDataToPlayer take the big-layout branches, and initView then binds the new widgets
		// and listeners.
		mScene.setEnterAction(new Runnable() {
			@Override
			public void run() {
				Log.d("showBigPlayer setEnterAction");

				isBigPlayerShow = true;
				isFakeBigPlayerShow = false;
				checkFavorite();
				setDataToPlayer();

				initView();
				findViewById(R.id.btn_close_player).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideBigPlayer();

					}
				});
			}
		});
		mScene.setExitAction(new Runnable() {
			@Override
			public void run() {
				Log.d("showBigPlayer setExitAction");
			}
		});
		TransitionSet transitionSet = new TransitionSet();
		if(flag_show_fake_big_player) {

			transitionSet.setDuration(0);
		} else {

			transitionSet.addTransition(new Fade());
			transitionSet.addTransition(new ChangeBounds());
			transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
			transitionSet.setDuration(400);
		}
		transitionSet.setInterpolator(new AccelerateInterpolator());
		TransitionManager.go(mScene, transitionSet);


		// Base sizes are captured only while flag_create is false. Each call then sets size = base
		// + koef, so reopening does not grow the text. Example: base 42 px with size 4 gives 46 px
		// every time.
		koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size",0);
		if(!flag_create) {
			title_text = ((TextView) findViewById(R.id.title)).getTextSize();
			desc_text = ((TextView) findViewById(R.id.desc)).getTextSize();
			time_now_text = ((TextView) findViewById(R.id.time_now)).getTextSize();
			subtitle_text = ((TextView) findViewById(R.id.subtitle)).getTextSize();
			time_end_text = ((TextView) findViewById(R.id.time_end)).getTextSize();
			button_text = ((Button) findViewById(R.id.btn_read_more)).getTextSize();
		}
		textSize(R.id.title, title_text);
		textSize(R.id.desc, desc_text);
		textSize(R.id.time_now, time_now_text);
		textSize(R.id.subtitle, subtitle_text);
		textSize(R.id.time_end, time_end_text);
		((Button) findViewById(R.id.btn_read_more)).setTextSize(TypedValue.COMPLEX_UNIT_PX, button_text + koef);

	}

	/**
	 * Leaves the big or preview layout. With nothing played since the last stop, the whole player
	 * is hidden and emptied. Otherwise it collapses to scene1 and reloads the stored player list
	 * so the mini player shows the loaded track. flag_start is cleared even when nothing is shown.
	 */
	public void hideBigPlayer() {

		flag_start = false;
		Log.d("hideBigPlayer", isBigPlayerShow);
		if (!isBigPlayerShow && !isFakeBigPlayerShow) {
			return;
		}

		if (!flag_play) {

			GoneVisible();


		} else {


			// Records that the mini player is showing, the opposite of what showBigPlayer writes.
			Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putBoolean(Utils.SHOW_MINI_PLAYER, true).commit();
			Scene mScene = Scene.getSceneForLayout(this, R.layout.scene1, PlayerView.this.getContext());

			mScene.setEnterAction(new Runnable() {
				@Override
				public void run() {
					// The mini layout's title and subtitle sizes are read only at the first
					// collapse; afterwards the stored values plus the current koef are applied.
					koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
					if (!flag_create) {
						flag_create = true;
						title_mini_text = ((TextView) findViewById(R.id.title)).getTextSize();
						subtitle_mini_text = ((TextView) findViewById(R.id.subtitle)).getTextSize();
					}
					if (!flag_create_fake) {
						flag_create_fake = true;
					}
					textSize(R.id.title, title_mini_text);
					textSize(R.id.subtitle, subtitle_mini_text);
					Log.d("hideBigPlayer setEnterAction");


					// Both flags must be cleared before setDataToPlayer and initView so they fill
					// the mini widgets.
					isBigPlayerShow = false;
					isFakeBigPlayerShow = false;
					setDataToPlayer();

					initView();


					// Adopts the stored player list, id and part so the mini player shows what is
					// loaded rather than what was previewed. When the stored JSON is empty, Gson
					// returns null and setAudioData keeps the current list.
					Type type = new TypeToken<ArrayList<AudioModel>>() {
					}.getType();
					ArrayList<AudioModel> mAudioList_check = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER, ""), type);
					setAudioData(mAudioList_check, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0), Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0));
					setDataToPlayer();

					findViewById(R.id.container_player).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showBigPlayer();

						}
					});

				}


			});
			mScene.setExitAction(new Runnable() {
				@Override
				public void run() {
					Log.d("hideBigPlayer setExitAction");
				}
			});
			TransitionSet transitionSet = new TransitionSet();
			transitionSet.addTransition(new Fade());
			transitionSet.addTransition(new ChangeBounds());
			transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
			transitionSet.setDuration(400);


			transitionSet.setInterpolator(new AccelerateInterpolator());
			TransitionManager.go(mScene, transitionSet);
		}
		// Relayouts after the 400 ms transition has finished; the early return above skips this.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		}, 400);
	}

	/**
	 * Fills the current layout from mAudioModel and mPart, and does nothing without a model or
	 * with no files. In the big layout it sets the seek bar maximum, builds the parts list and
	 * fits the description. It also sets title, subtitle and time labels, and rebinds play/pause.
	 * Outside the big layout it drops the recycler and adapter references.
	 */
	public void setDataToPlayer(){

		if(mAudioModel == null){
			return;
		}
		if(mAudioModel.files==null || mAudioModel.files.size()==0){
			return;
		}
		if(isBigPlayerShow){
			Log.d("setDataToPlayer", mAudioModel.files.get(mPart).duration);
			seek_bar.setMax(mAudioModel.files.get(mPart).duration);


			recyclerView = findViewById(R.id.recycler_view);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(layoutManager);
			// A new PlayerAdapter is made only when there is none or the displayed audio changed,
			// so the same audio keeps its adapter.
			if(adapter == null) {
				adapter = new PlayerAdapter(mActivity, mAudioModel, mAudioList, Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0), isFakeBigPlayerShow);
				recyclerView.setAdapter(adapter);
			}else if(mAudioModel.audio_id != adapter.getAudioModel().audio_id) {
				adapter = new PlayerAdapter(mActivity, mAudioModel, mAudioList, Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0), isFakeBigPlayerShow);
				recyclerView.setAdapter(adapter);
			}
			// Scrolls to the stored PART_PLAYER row, not to mPart.
			recyclerView.scrollToPosition(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER,0));

			// Two parts give a 96 dp list and three or more give 126 dp with a 16 dp bottom
			// margin. A single part hides the list, since there is nothing to choose.
			if (mAudioModel.files.size() > 1) {
				recyclerView.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams  marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
				marginLayoutParams.height =  Utils.dptopx(mActivity, 96);
				recyclerView.setLayoutParams(marginLayoutParams);

				if(mAudioModel.files.size() > 2)
				{
					marginLayoutParams.height =  Utils.dptopx(mActivity, 126);
					marginLayoutParams.setMargins(0,0,0,Utils.dptopx(mActivity, 16));
					recyclerView.setLayoutParams(marginLayoutParams);
				}

			} else {
				recyclerView.setVisibility(View.GONE);
			}
		}else {
			recyclerView = null;
			adapter = null;
		}
		TextView title = findViewById(R.id.title);
		if (isBigPlayerShow) {
			// The big title gets the year appended in a thinner, smaller span. The preview layout
			// gets nothing here because FakePlayer fills its own title view.
			title.setText(spannebleText(mAudioModel.title, " (" + mAudioModel.year + ")"));
		} else {
			if (!isFakeBigPlayerShow) {
				title.setText(mAudioModel.title);
				TextView subTitle = findViewById(R.id.subtitle);
				subTitle.setText(mAudioModel.files.get(mPart).title);
			}
		}
		final TextView desc = findViewById(R.id.desc);
		if (isBigPlayerShow) {
			if(desc!=null) {
				// After a preview, reuses the line count FakePlayer measured and shows the
				// read-more button without measuring again; the flag is consumed.
				if(flag_button_text){
					desc.setMaxLines(current_lines_comp);
					desc.setText(Html.fromHtml(getDesc()));

					findViewById(R.id.btn_read_more).setVisibility(View.VISIBLE);
					flag_button_text = false;
				}else {
					// Shows up to 100 lines, then measures after layout. If the full text is
					// taller than the box by more than three lines, the text is clipped to the
					// whole lines that fit and read-more is shown. Example: line height 40, box
					// 400, 15 lines gives 600 > 520, so it is clipped to 10 lines. With 12 lines,
					// 480 ≤ 520, so the button is hidden.
					desc.setMaxLines(100);
					desc.setText(Html.fromHtml(getDesc()));
					desc.post(new Runnable() {
						@Override
						public void run() {

							if (desc.getLineCount() * desc.getLineHeight() > desc.getHeight() + desc.getLineHeight() * 3) {
								findViewById(R.id.btn_read_more).setVisibility(View.VISIBLE);

								desc.setMaxLines(desc.getHeight() / desc.getLineHeight());

							} else {
								findViewById(R.id.btn_read_more).setVisibility(View.GONE);
							}
						}
					});
				}

				requestLayout();
			}
		}
		Log.d("setDataToPlayer setProgress");
		// time_now stays null until initView has run in a non-preview layout. The end label is
		// reset to the full length only when the playing part is the selected part.
		if(time_now!=null) {
			time_now.setText(Utils.secToStringTime(0));
			if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0) == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0))
				time_end.setText(Utils.secToStringTime(seek_bar.getMax()));
		}
		Log.d("setDataToPlayer", seek_bar.getMax());
		// A single-part audio hides the subtitle but keeps its space (INVISIBLE, not GONE).
		if (isBigPlayerShow) {
			if (mAudioModel.files.size() == 1) {
				findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
			}
		}

		// In the preview layout, the first press loads the stored current list at its stored id
		// and part. PART_PLAYER is then reset to 0 and the real big player is shown at once.
		// Elsewhere, the first press after showFakeBigPlayer loads this view's list at mAudioId
		// and mPart. Both paths then toggle playback and record the click.
		findViewById(R.id.play_pause).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isFakeBigPlayerShow){
					if(flag_start) {
						flag_start =false;
						Type type1 = new TypeToken<ArrayList<AudioModel>>() {
						}.getType();
						ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type1);
						mActivity.setFilePlay(mAudioList, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0),Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0) , "play audiolist");
					}
					Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.PART_PLAYER, 0).commit();
						showBigPlayer();

					} else {
						if(flag_start && isBigPlayer()) {
							flag_start = false;
							mActivity.setFilePlay(mAudioList, mAudioId, mPart, "play audiolist");
						}
						Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true).commit();
					}

				mActivity.tooglePlayPause();
				Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.CLICK_PLAY_PAUSE, true).commit();
			}
		});
	}



	/**
	 * Binds widgets and listeners for whichever scene is inflated, so it must run after every
	 * scene change. The preview layout has no seek bar or time labels here; those belong to
	 * FakePlayer. Big-layout listeners are attached only when isBigPlayerShow is true.
	 */
	private void initView() {
		Log.d("initView1", mPosition, mDuration);
		playPause = findViewById(R.id.play_pause);
		favorite = findViewById(R.id.btn_favorite);
		timer = findViewById(R.id.btn_timer);
		checkFavorite();
		checkTimer();

		if(!isFakeBigPlayerShow) {
		seek_bar = findViewById(R.id.seek_bar);

		buffering = findViewById(R.id.buffering);

		time_now = findViewById(R.id.time_now);
		time_end = findViewById(R.id.time_end);


			// The mini layout uses the mini icons; the big block below replaces them with the
			// large ones.
			if (isPlay) {
				playPause.setImageResource(R.drawable.ic_pause_mini_player);
		} else {
			playPause.setImageResource(R.drawable.ic_play_mini_player);
		}

		if (mAudioModel != null) {
			if (isBigPlayerShow) {
				TextView title = findViewById(R.id.title);
				title.setText(spannebleText(mAudioModel.title, " (" + mAudioModel.year + ")"));
			} else {
				TextView title = findViewById(R.id.title);
				title.setText(mAudioModel.title);
				TextView subTitle = findViewById(R.id.subtitle);
				subTitle.setText(mAudioModel.files.get(mPart).title);
			}
		}
			if (isBigPlayerShow) {


			// The end label counts down as max minus position. Example: max 300 and position 120
			// show 120 s elapsed and 180 s left, formatted by Utils.secToStringTime.
			time_now.setText(Utils.secToStringTime(mPosition));
			time_end.setText(Utils.secToStringTime(seek_bar.getMax() - mPosition));
			if (isPlay) {
				playPause.setImageResource(R.drawable.ic_pause_player);
			} else {
				playPause.setImageResource(R.drawable.ic_play_player);
			}


				// Only a downward swipe does anything: it collapses the player.
				findViewById(R.id.container_player).setOnTouchListener(new OnSwipeTouchListener(getContext()) {
					public void onSwipeRight() {
					}
					public void onSwipeLeft() {
					}
					public void onSwipeTop() {
					}
					public void onSwipeBottom() {
						hideBigPlayer();
					}
				});

			findViewById(R.id.btn_read_more).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.newFragment(FullDescFragment.newInstance(getDesc(), mAudioModel.title), R.layout.fragment_full_desc, true);

				}
			});

			// Acts only when this view shows the track loaded in the player. It records the
			// current id and part, asks the activity to skip, then mirrors the step locally. Past
			// the last part, mPart wraps to 0 and, unless repeat is on, the next audio is taken.
			// Example: 3 parts and mPart 2 give mPart 0 and the next audio.
			findViewById(R.id.next).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int current_lesson = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
					if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == mAudioId && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!=0) {
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.AUDIO_ID_CURRENT, mAudioId).commit();
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.PART_CURRENT, mPart).commit();
						mActivity.skipToNext();
						if (mPart + 1 < mAudioModel.files.size()) {
							mPart++;
						} else {
							mPart = 0;
							if(!isNeedRepeate()) {
								mAudioModel = getNextAudioModel(mAudioId);
							}
						}
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.PART_PLAYER, mPart).commit();
						// getNextAudioModel changes mAudioId, so the player is redrawn only when
						// the step moved to another audio.
						if(current_lesson!=mAudioId){
							setDataToPlayer();
						}
					}
				}
			});


			// Mirror of next. At part 0 it stays at part 0 and, unless repeat is on, moves to the
			// first part of the previous audio. PART_PLAYER is not written here, and the adapter
			// is told to redraw its rows.
			findViewById(R.id.prev).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int current_lesson = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
					if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == mAudioId && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!=0) {
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.AUDIO_ID_CURRENT, mAudioId).commit();
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.PART_CURRENT, mPart).commit();
						mActivity.skipToPrev();

						if (mPart - 1 >= 0) {
							mPart--;
						} else {
							mPart = 0;
							if(!isNeedRepeate()) {
								mAudioModel = getPrevAudioModel(mAudioId);
							}
						}

						if(current_lesson!=mAudioId){
							setDataToPlayer();
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			checkFavorite();
			checkTimer();

			findViewById(R.id.btn_favorite).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Favorite(v);
				}
			});
			findViewById(R.id.btn_timer).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkTimer(v);
				}
			});
			// The icon reflects the "repeate" preference. A tap flips it only when this view shows
			// the loaded track.
			ImageView repeat = findViewById(R.id.repeat);
				boolean isRepeate = Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean("repeate", false);
				if (isRepeate) {
					repeat.setImageResource(R.drawable.ic_repeat_on);
				} else {
					repeat.setImageResource(R.drawable.ic_repeat_off);
				}
			repeat.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == mAudioId && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!=0){

							boolean isRepeate = Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean("repeate", false);

							Log.d("repeate2",isRepeate);
							if (!isRepeate) {
								((ImageView) v).setImageResource(R.drawable.ic_repeat_on);
								Utils.getSharedPreferencesEditor(v.getContext()).putBoolean("repeate", true).commit();
							} else {
								((ImageView) v).setImageResource(R.drawable.ic_repeat_off);
								Utils.getSharedPreferencesEditor(v.getContext()).putBoolean("repeate", false).commit();
							}

					}
				}
			});


				((AppCompatSeekBar) seek_bar).setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								isTrackingTouchSeekBar = true;
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								mActivity.seekTo(seekBar.getProgress());
								isTrackingTouchSeekBar = false;
							}
						}
				);
			}
		}

		// The preview layout always shows the play icon, since its track is not the one playing.
		// It gets swipe, favourite and timer handlers of its own.
		if(isFakeBigPlayerShow) {

			playPause.setImageResource(R.drawable.ic_play_player);
			findViewById(R.id.container_player).setOnTouchListener(new OnSwipeTouchListener(getContext()) {
				public void onSwipeRight() {
				}

				public void onSwipeLeft() {
				}

				public void onSwipeTop() {
				}

				public void onSwipeBottom() {
					hideBigPlayer();
				}
			});

			checkFavorite();
			checkTimer();
			findViewById(R.id.btn_favorite).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Favorite(v);
				}
			});
			findViewById(R.id.btn_timer).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkTimer(v);
				}
			});
		}
			// Restores the seek bar from the last known duration and position, in that order, so
			// the progress is not clamped by an old maximum.
			if(!isFakeBigPlayerShow) {
				seek_bar.setMax(mDuration);
				seek_bar.setProgress(mPosition);
			}
	}

	/**
	 * Returns the audio after audio_id and wraps from the last to the first; an id not in the list
	 * also yields the first. As a side effect mAudioId is set to the result's id. A null list
	 * returns null and leaves mAudioId unchanged. Example: ids [5, 7, 9] and 9 return 5.
	 */
	private AudioModel getNextAudioModel(int audio_id) {
		if(mAudioList!= null) {
			for (int i = 0; i < mAudioList.size(); i++) {
				if (mAudioList.get(i).audio_id == audio_id) {
					if (i == mAudioList.size() - 1) {
						mAudioId = mAudioList.get(0).audio_id;
						return mAudioList.get(0);
					} else {
						mAudioId = mAudioList.get(i + 1).audio_id;
						return mAudioList.get(i + 1);
					}
				}
			}
			mAudioId = mAudioList.get(0).audio_id;
			return mAudioList.get(0);
		}else{
			return null;
		}
	}

	/**
	 * Returns the audio before audio_id and wraps from the first to the last; an id not in the
	 * list yields the first. mAudioId is updated to the result. Example: ids [5, 7, 9] and 5
	 * return 9.
	 */
	private AudioModel getPrevAudioModel(int audio_id) {
			for (int i = 0; i < mAudioList.size(); i++) {
				if (mAudioList.get(i).audio_id == audio_id) {
					if (i == 0) {
						mAudioId = mAudioList.get(mAudioList.size()-1).audio_id;
						return mAudioList.get(mAudioList.size()-1);
					} else {
						mAudioId = mAudioList.get(i - 1).audio_id;
						return mAudioList.get(i - 1);
					}
				}
			}
			mAudioId = mAudioList.get(0).audio_id;
			return mAudioList.get(0);
		}

	/**
	 * Works only in the big or preview layout. A background query checks whether the audio is a
	 * favourite: the displayed model's id, or the stored current id in the preview. The UI task
	 * checks the flags again, since the layout may have changed while the query ran, and then sets
	 * the filled or empty icon.
	 */
	public static void checkFavorite() {
		if(isBigPlayerShow || isFakeBigPlayerShow){

			if (mAudioModel == null) return;

			new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
				@Override
				public FavoriteModel doInBackground(MyDatabase db) {
					if(!isFakeBigPlayerShow) {
						return mActivity.db.getFavoriteDao().check(mAudioModel.audio_id);
					} else {
						return mActivity.db.getFavoriteDao().check(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0));
					}
				}
			}, new RoomThreade.UiTask<FavoriteModel>() {
				@Override
				public void runOnUIThread(FavoriteModel flag_check) {
					if (isBigPlayerShow || isFakeBigPlayerShow) {

						if (flag_check != null)
							favorite.setImageResource(R.drawable.ic_favorite_black_on);
						else
							favorite.setImageResource(R.drawable.ic_favorite_black_off);
					}
				}
			});

		}
	}

	/**
	 * Java evaluates && before ||, so the icon is on when the minute timer is set (isTimer and
	 * TIME_TIMER not -1) or when the IS_TIMER preference is true. It does nothing in the mini
	 * layout, where timer is not bound.
	 */
	public void checkTimer() {
		if(isBigPlayerShow || isFakeBigPlayerShow){
		if (isTimer && Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt(Utils.TIME_TIMER, -1) != -1 || Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean(Utils.IS_TIMER, false)) {
			timer.setImageResource(R.drawable.timer_on);
		} else {
			timer.setImageResource(R.drawable.timer);
		}
	}
	}
	/**
	 * Opens the sleep-timer dialog. Slider value p means p + 9 minutes, and 0 means stop when the
	 * current track ends. Example: p = 21 means 30 minutes. TIME_TIMER stores the raw slider value
	 * and uses -1 for no timer. The cancel button appears only while a timer is active.
	 */
	public void checkTimer(View view) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(view.getContext());
		LayoutInflater inf = mActivity.getLayoutInflater();
		View newView = inf.inflate(R.layout.dialog_timer, null);
		builder.setView(newView);
		builder.setCancelable(false);

		final AlertDialog alert = builder.create();
		alert.show();
		TextView header = newView.findViewById(R.id.header);
		TextView start_timer = newView.findViewById(R.id.start_timer);
		TextView cancel_dialog = newView.findViewById(R.id.cancel_dialog);
		final TextView text_timer = newView.findViewById(R.id.text_timer);
		final AppCompatSeekBar seek_bar_timer = newView.findViewById(R.id.seek_bar_timer);
		ImageView btn_close_timer = newView.findViewById(R.id.btn_close_timer);
			header.setTypeface(null, Typeface.BOLD);

		if(isTimer && Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt(Utils.TIME_TIMER, -1) != -1 || Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean(Utils.IS_TIMER, false)) {
			cancel_dialog.setVisibility(View.VISIBLE);
		}else{
			cancel_dialog.setVisibility(View.GONE);
			// No active timer, so the in-memory flag is reset to match.
			isTimer = false;
		}


		// -1 (no timer) starts the slider at 0 (end of track); otherwise it restores the saved
		// value.
		if (Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt(Utils.TIME_TIMER, -1) == -1) {
			seek_bar_timer.setProgress(0);
		} else {
			seek_bar_timer.setProgress(Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt(Utils.TIME_TIMER, 0));
		}
		if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.TIME_TIMER, -1) != 0 && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.TIME_TIMER, -1) != -1) {
			text_timer.setText("Завершить через: " + (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.TIME_TIMER, -1) + 9) + " мин.");
		} else {
			text_timer.setText("Играть текущий трек до конца");
		}

		btn_close_timer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				alert.cancel();
			}
		});

		seek_bar_timer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


				if (progress != 0) {
					text_timer.setText("Завершить через: " + (progress + 9) + " мин.");
				} else {
					text_timer.setText("Играть текущий трек до конца");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Value 0 arms end-of-track mode through FLAG_TIMER_PAUSE and does not start a countdown.
		// If the view shows paused while the activity reports playing, playback is resumed. When
		// nothing plays, or the selected track is not the current one, playback is started exactly
		// as by the play button. Any other value starts a countdown of value + 9 minutes in the
		// activity.
		start_timer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (seek_bar_timer.getProgress() == 0) {
					if (isPlay) {
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.FLAG_TIMER_PAUSE, true).commit();
					}
					if (!isPlay && mActivity.isPlay()) {
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.FLAG_TIMER_PAUSE, true).commit();
						MediaControllerCompat.getMediaController(mActivity).getTransportControls().play();
					}

					if (!isPlay && !mActivity.isPlay() || Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!= Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) {
							if(isFakeBigPlayerShow) {
								if (flag_start) {
									flag_start = false;
									Type type1 = new TypeToken<ArrayList<AudioModel>>() {
									}.getType();
									ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type1);
									mActivity.setFilePlay(mAudioList, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0), Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0), "play audiolist");
								}
								Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.PART_PLAYER, 0).commit();
								showBigPlayer();
							} else {
								if(flag_start && isBigPlayer()) {
									flag_start = false;
									mActivity.setFilePlay(mAudioList, mAudioId, mPart, "play audiolist");
								}

								Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true).commit();
							}


						mActivity.tooglePlayPause();
						Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.CLICK_PLAY_PAUSE, true).putBoolean(Utils.FLAG_TIMER_PAUSE, true).commit();
					}
					isTimer = true;
				} else {

					mActivity.startTimer(seek_bar_timer.getProgress() + 9);
					Toast.makeText(v.getContext(), "Таймер установлен", Toast.LENGTH_SHORT).show();
				}
				// The raw slider value is saved in both modes, so 0 here means end-of-track rather
				// than no timer.
				Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.TIME_TIMER, seek_bar_timer.getProgress()).commit();
				checkTimer();
				alert.cancel();
			}
		});

		// A countdown is cancelled only when end-of-track mode is off, because that mode never
		// started one. Cancelling clears the mode, sets TIME_TIMER to -1 and refreshes the icon.
		cancel_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean(Utils.FLAG_TIMER_PAUSE, false))
					mActivity.timer.cancel();
				Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.FLAG_TIMER_PAUSE, false).commit();
				isTimer = false;
				checkTimer();
				Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putInt(Utils.TIME_TIMER, -1).commit();
				Toast.makeText(v.getContext(), "Таймер отключен", Toast.LENGTH_SHORT).show();
				alert.cancel();
			}
		});


	}



	/**
	 * Stores the outside view that show, hide and close keep at this view's visibility.
	 */
	public void setFakeMiniPlayer(View fakeMiniPlayer) {
		this.fakeMiniPlayer = fakeMiniPlayer;
	}
	/**
	 * A null list keeps the previous one. The model is looked up by id, and an id not in the list
	 * gives a null model and nothing further. The audio id is recorded only when a scene is
	 * inflated. With no scene inflated and playback on, the data is pushed at once.
	 */
	public void setAudioData(ArrayList<AudioModel> AudioList, int audioId, int part){
		if(AudioList!=null){
			mAudioList = AudioList;
		}
		this.mAudioId = audioId;
		this.mPart = part;
		this.mAudioModel = getAudioModel();
		if (this.mAudioModel != null) {
			if (hashAudioModel != this.mAudioModel.audio_id) {
				if (this.getChildCount() > 0) {
					Log.d("setAudioData call setDataToPlayer");
					hashAudioModel = this.mAudioModel.audio_id;
				}
			}
			if(this.getChildCount() == 0 && isPlay){
				setDataToPlayer();
			}
		}
	}

	/**
	 * True only while scene2 is inflated; the preview layout returns false.
	 */
	public boolean isBigPlayer() {
		if(isBigPlayerShow){
			return true;
		}
		return false;
	}

	/**
	 * Applies a playback state. The adapter gets it first, and an empty view inflates the mini
	 * player so the widgets below exist. Playing updates position, times and icons. Stopped
	 * removes the player. Paused swaps the icon. Connecting syncs the stored current track to the
	 * selected one and rebinds. Skipping to next clears an end-of-track timer.
	 */
	public void setState(PlaybackStateCompat state){

		if(adapter != null){
			adapter.setState(state);
		}
		if(this.getChildCount() == 0){
			showMiniPlayer();
		}
		switch (state.getState()) {
			case PlaybackStateCompat.STATE_PLAYING:
				flag_play = true;
				isPlay = true;

				buffering.setVisibility(View.GONE);
				state.getPosition();
				// Milliseconds to whole seconds. Example: 125400 ms gives 125.
				mPosition = (int) ((state.getPosition()) / 1000);
				if(isBigPlayerShow) {
					// Real times are shown only when the selected audio and part match what is
					// playing; otherwise 0 and the full length are shown.
					if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)== mAudioId && mPart == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0)){
						time_now.setText(Utils.secToStringTime(mPosition));
						time_end.setText(Utils.secToStringTime(seek_bar.getMax() - mPosition));
					}else{
						time_now.setText(Utils.secToStringTime(0));

						time_end.setText(Utils.secToStringTime(seek_bar.getMax()));
					}
					if(mAudioModel != null)
					((TextView) findViewById(R.id.subtitle)).setText(mAudioModel.files.get(mPart).title);
				}
				if (!isTrackingTouchSeekBar) {
					// While the user drags, nothing changes. Otherwise the bar follows playback
					// only for the loaded, non-zero id and the same part, and is emptied with 0/0
					// for anything else.
					if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)== mAudioId && Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)!=0 && mPart == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0)) {
						seek_bar.setProgress(mPosition);
						if(mAudioModel!=null) {
							mDuration = mAudioModel.files.get(mPart).duration;
							seek_bar.setMax(mDuration);
						}
					} else {
						seek_bar.setProgress(0);
						seek_bar.setMax(0);
					}
				}


				if (isBigPlayerShow) {
					if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == mAudioId && mPart == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0))
					playPause.setImageResource(R.drawable.ic_pause_player);
					else
						playPause.setImageResource(R.drawable.ic_play_player);
				} else {
					if(isFakeBigPlayerShow){
						playPause.setImageResource(R.drawable.ic_play_player);
					}else {
						playPause.setImageResource(R.drawable.ic_pause_mini_player);
					}
				}
				break;
			// Hides this view and the outside view, then discards the scene and adapter. The next
			// state or show call re-inflates scene1 through showMiniPlayer. The container lookup
			// must come before removeAllViews.
			case PlaybackStateCompat.STATE_STOPPED:
				flag_play = false;
				isPlay = false;
				Log.d("STATE_STOPPED");

				this.setVisibility(View.GONE);
				fakeMiniPlayer.setVisibility(this.getVisibility());
				hashAudioModel = 0;
				findViewById(R.id.container_player).setVisibility(View.GONE);
				this.removeAllViews();
				adapter = null;
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				isPlay = false;

				if (isBigPlayerShow || isFakeBigPlayerShow) {

					playPause.setImageResource(R.drawable.ic_play_player);
				} else {
					playPause.setImageResource(R.drawable.ic_play_mini_player);
				}
				break;
			// A new track is loading. The bar is reset, the buffering spinner is shown, and in the
			// big layout the current id and part are made equal to the selected ones.
			case PlaybackStateCompat.STATE_CONNECTING:
				isPlay = false;

				Type type = new TypeToken<ArrayList<AudioModel>>() {
				}.getType();
					ArrayList<AudioModel> mAudioList_check = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type);

					// In the preview layout, a match on the first ids of both lists is taken as
					// the same list: the selected track becomes current and the real big player
					// opens at once.
					if (isFakeBigPlayerShow) {
						if (mAudioList.get(0).audio_id == mAudioList_check.get(0).audio_id) {
							Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.AUDIO_ID_CURRENT, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)).commit();
							Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.PART_CURRENT, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0)).commit();
							showBigPlayer();
						}
					}
				buffering.setVisibility(View.VISIBLE);
				seek_bar.setProgress(0);

					if (isBigPlayerShow) {
						if (mAudioList != null) {
							// Takes the last list entry whose id equals the stored player id; the
							// model is unchanged when none matches.
							for (int i = 0; i < mAudioList.size(); i++) {
								if (mAudioList.get(i).audio_id == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)) {
									mAudioModel = mAudioList.get(i);
								}
							}
						}

						Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.AUDIO_ID_CURRENT, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)).commit();
						Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.PART_CURRENT, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0)).commit();
						mAudioId = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);

						mPart = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0);
						// NEXT_COMP asks for one full rebind of data and widgets, and the flag is
						// cleared after use.
						if(Utils.getSharedPreferences(mActivity.getBaseContext()).getBoolean(Utils.NEXT_COMP, false)) {
							setDataToPlayer();
							initView();
							Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putBoolean(Utils.NEXT_COMP, false).commit();
						}

						time_now.setText(Utils.secToStringTime(0));

						if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0) == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0))
							time_end.setText(Utils.secToStringTime(seek_bar.getMax()));

						recyclerView.scrollToPosition(mPart);
					}
					if (!isFakeBigPlayerShow) {
					if(mAudioModel != null){
						((TextView) findViewById(R.id.subtitle)).setText(mAudioModel.files.get(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0)).title);}
				}

				break;
			case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
				if(Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean(Utils.IS_TIMER, false)) {
					isTimer = false;
					Utils.getSharedPreferencesEditor(mActivity.getBaseContext()).putBoolean(Utils.IS_TIMER, false).commit();
					checkTimer();
				}
				break;
		}
	}

	/**
	 * Applies track metadata. The mini title comes from the model, and the subtitle from the
	 * metadata when the playing part is the selected part. Outside the preview the duration resets
	 * the bar: the cast applies before the division, so 185000 ms gives 185 s.
	 */
	public void setMetaDate(MediaMetadataCompat metaData) {
		TextView title = findViewById(R.id.title);
		if(!isBigPlayerShow && !isFakeBigPlayerShow) {
			title.setText(mAudioModel.title);
		}
		if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0) == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0) && !isFakeBigPlayerShow) {
			((TextView) findViewById(R.id.subtitle)).setText(metaData.getDescription().getSubtitle());
		}

		if(!isFakeBigPlayerShow) {
			mDuration = (int) metaData.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000;

			seek_bar.setProgress(0);
			seek_bar.setMax(mDuration);
			if (isBigPlayerShow) {
				time_now.setText(Utils.secToStringTime(0));

				if (Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT, 0) == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0))
					time_end.setText(Utils.secToStringTime(seek_bar.getMax()));
			}
		}
	}

	/**
	 * Returns the first list entry with mAudioId, or null when the list is null or has no match.
	 */
	private AudioModel getAudioModel() {
		if(mAudioList==null) return null;

		for (AudioModel audioModel : mAudioList) {
			if (mAudioId == audioModel.audio_id) {
				return audioModel;
			}
		}

		return null;
	}

	/**
	 * Builds HTML for the description: bold-labelled author, text author and artists lines, then
	 * the short description after a blank line. Each part is added only when it is non-empty. The
	 * preview reads the stored current list and id. With no match or a null list the result is the
	 * empty string.
	 */
	private String getDesc() {
		StringBuilder stringBuilder=new StringBuilder();
		Type type = new TypeToken<ArrayList<AudioModel>>() {}.getType();
		if(isFakeBigPlayerShow){
			ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type);
			if(mAudioList!= null){
				for (int i=0; i<mAudioList.size(); i++){
					if(mAudioList.get(i).audio_id == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)){
						if (mAudioList.get(i).author.length()>0){

							stringBuilder.append("<b>Автор:</b> ");
							stringBuilder.append(mAudioList.get(i).author);
							stringBuilder.append("<br>");
						}
						if (mAudioList.get(i).text_author.length()>0){

							stringBuilder.append("<b>Автор текста:</b> ");
							stringBuilder.append(mAudioList.get(i).text_author);
							stringBuilder.append("<br>");
						}

						if (mAudioList.get(i).artists.length()>0){

							stringBuilder.append("<b>Исполнители:</b> ");
							stringBuilder.append(mAudioList.get(i).artists);
							stringBuilder.append("<br>");
						}
						if (mAudioList.get(i).short_description.length()>0){
							stringBuilder.append("<br>");
							stringBuilder.append(mAudioList.get(i).short_description);
						}

					}	}
			}

		}
		else {
		if (mAudioModel.author.length()>0){

			stringBuilder.append("<b>Автор:</b> ");
			stringBuilder.append(mAudioModel.author);
			stringBuilder.append("<br>");
		}
		if (mAudioModel.text_author.length()>0){

			stringBuilder.append("<b>Автор текста:</b> ");
			stringBuilder.append(mAudioModel.text_author);
			stringBuilder.append("<br>");
		}

		if (mAudioModel.artists.length()>0){

			stringBuilder.append("<b>Исполнители:</b> ");
			stringBuilder.append(mAudioModel.artists);
			stringBuilder.append("<br>");
		}
		if (mAudioModel.short_description.length()>0){
			stringBuilder.append("<br>");
			stringBuilder.append(mAudioModel.short_description);
		}
		}
		return stringBuilder.toString();
	}

	/**
	 * Hides this view and the outside view but keeps the scene, unlike GoneVisible.
	 */
	public void close(){
		this.setVisibility(View.GONE);
		fakeMiniPlayer.setVisibility(this.getVisibility());
	}

	/**
	 * The year string is appended in the Roboto-Thin asset font at 90% size after a space. The
	 * typeface is loaded again on each call, and each call also refreshes the favourite icon.
	 */
	private SpannableStringBuilder spannebleText(String title, String year) {

		final SimpleSpanBuilder ssb = new SimpleSpanBuilder();
		ssb.appendWithSpace(title);
		Typeface typeFace = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Thin.ttf");
		ssb.append(year,new CustomTypefaceSpan("", typeFace), new RelativeSizeSpan(0.9f));
		checkFavorite();

		return ssb.build();
	}

	/**
	 * Sets the static activity reference, so every instance shares the last one set.
	 */
	public void setActivity(MainActivity activity) {
		this.mActivity = activity;
	}

	/**
	 * Always base + koef in pixels, so repeated calls give the same size for the same base.
	 */
	public void textSize(int view, float text){
		((TextView)findViewById(view)).setTextSize(TypedValue.COMPLEX_UNIT_PX, text + koef);
	}

	/**
	 * Hides and empties the player so the next showMiniPlayer inflates scene1 afresh.
	 */
	public void GoneVisible(){
		this.setVisibility(View.GONE);
		fakeMiniPlayer.setVisibility(this.getVisibility());
		this.removeAllViews();
	}

/**
 * Saves part, id, position and the list as JSON under the PART, AUDIO_ID, POSITION and AUDIO_LIST
 * keys. These are separate from the *_PLAYER and *_CURRENT keys used elsewhere.
 */
public void Save(){

	Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.PART, mPart).commit();
	Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.AUDIO_ID, mAudioId).commit();
	Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putInt(Utils.POSITION, mPosition).commit();
	Gson gson = new Gson();
	String jsonlist = gson.toJson(mAudioList);
	Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putString(Utils.AUDIO_LIST, jsonlist).commit();
}

	/**
	 * Names and ids of the favourite lists, kept in fields because the spinner listener and the
	 * save button read them after the asynchronous load. data stays null until the first load
	 * returns.
	 */
	private String[] data;
	private long[] ids;
	/**
	 * Toggles the favourite. A background check decides the path. If the audio is not yet a
	 * favourite, a dialog lets the user pick a list or create one, and the audio is inserted into
	 * that list. Otherwise its row is deleted and the activity is asked to update.
	 */
	public void Favorite(final View v) {
    // A one-element array lets the background task hand its result to the UI task, since anonymous
    // classes capture only final locals.
    final Boolean[] flag_item = {false};
		new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
			@Override
			public FavoriteModel doInBackground(MyDatabase db) {
				FavoriteModel favoriteModel = new FavoriteModel();
				if(!isFakeBigPlayerShow) {
					favoriteModel.audio_id = mAudioId;
					if (mActivity.db.getFavoriteDao().check(mAudioModel.audio_id) == null) {
				flag_item[0] = true;
			}
				} else {
					favoriteModel.audio_id = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0);
					if (mActivity.db.getFavoriteDao().check(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) == null) {
						flag_item[0] = true;
					}
				}
return favoriteModel;
			}
		}, new RoomThreade.UiTask<FavoriteModel>() {
			@Override
			public void runOnUIThread(FavoriteModel favoriteModel) {
				if(flag_item[0]){
					// Id of the list chosen in the spinner; the save button reads it.
					final long[] ids_item_spinner = new long[1];

					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(v.getContext());
					LayoutInflater inf = mActivity.getLayoutInflater();
					View newView = inf.inflate(R.layout.dialog_list_selection, null);
					builder.setView(newView);
					final TextView save_item_list = newView.findViewById(R.id.save_item_list);
					TextView cancel_dialog_save = newView.findViewById(R.id.cancel_dialog_save);
					final TextView add_list = newView.findViewById(R.id.add_list);
					final Spinner spinner_list = newView.findViewById(R.id.spinner_list);

					final AlertDialog alert = builder.create();
					alert.show();
					new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
						@Override
						public List<FavoriteListModel> doInBackground(MyDatabase db) {
							return db.getFavoriteListDao().getAll();
						}
					}, new RoomThreade.UiTask<List<FavoriteListModel>>() {
						@Override
						public void runOnUIThread(List<FavoriteListModel> allList) {
							// ids keeps at least one slot. With no lists the chosen id is 0, and
							// saving is refused because data is empty.
							data =new String[allList.size()];
							if(allList.size() == 0) {
								ids = new long[1];
							}else{
								ids = new long[allList.size()];
							}
							int id = 0;
							for (int i = 0; i < allList.size(); i++) {
								data[i] = allList.get(i).name;
								ids[i] = allList.get(i).ids;
							}
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.item_spinner, data);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//отображение выпадающего списка
							spinner_list.setAdapter(adapter);
							spinner_list.setDropDownVerticalOffset(100);// отступ выпадающего списка
							if(allList.size() != 0) {
								// id is 0 here, so this picks the first position with the first
								// name and preselects the first list's id.
								id = adapter.getPosition(data[id]);
								ids_item_spinner[0] = ids[id];
							}else{
								ids_item_spinner[0] = 0;
							}
							spinner_list.setSelection(0, true);
							spinner_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View view, int id, long arg3) {
									ids_item_spinner[0] = ids[id];
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});
						}
					});
					// Opens the new-list dialog and closes the picker. The counter shows the
					// current name length against 50.
					add_list.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder2;
							builder2 = new AlertDialog.Builder(v.getContext());
							LayoutInflater inf = mActivity.getLayoutInflater();
							View newView2 = inf.inflate(R.layout.dialog_add_new_list, null);
							builder2.setView(newView2);
							TextView add_list = (TextView) newView2.findViewById(R.id.add_list);
							TextView cancel_dialog = (TextView) newView2.findViewById(R.id.cancel_dialog);
							final EditText edit_pass = (EditText) newView2.findViewById(R.id.name);
							builder2.setCancelable(false);
							final TextView text_length = (TextView) newView2.findViewById(R.id.text_length);
							edit_pass.addTextChangedListener(new TextWatcher() {
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {

								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									text_length.setText(edit_pass.getText().length() + " / 50");
								}

								@Override
								public void afterTextChanged(Editable s) {

								}
							});
							final AlertDialog alert2 = builder2.create();
							alert2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							alert2.show();
							alert.cancel();
							// Reloads the lists to reject an exact duplicate name, and an empty
							// name is rejected as well. Otherwise it inserts the list, reloads to
							// find its id by name, rebuilds the spinner at the old selection, adds
							// the favourite to the new list and refreshes the icon. The dialog
							// closes and the toast shows right after the insert is scheduled.
							add_list.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(final View v) {
									final boolean[] flag_exists = {false};
									new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
										@Override
										public List<FavoriteListModel> doInBackground(MyDatabase db) {
											return db.getFavoriteListDao().getAll();
										}
									}, new RoomThreade.UiTask<List<FavoriteListModel>>() {
										@Override
										public void runOnUIThread(List<FavoriteListModel> allList) {
									for (int i = 0; i < allList.size(); i++) {
										if (allList.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
											flag_exists[0] = true;
											break;
										}
									}
									if (!String.valueOf(edit_pass.getText()).equals("")) {
										if(!flag_exists[0]) {
											new RoomThreade<FavoriteListModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteListModel>() {
												@Override
												public FavoriteListModel doInBackground(MyDatabase db) {
													FavoriteListModel favroiteList = new FavoriteListModel();
													favroiteList.name = String.valueOf(edit_pass.getText());
													db.getFavoriteListDao().insertAll(favroiteList);
													return favroiteList;
												}
											}, new RoomThreade.UiTask<FavoriteListModel>() {
												@Override
												public void runOnUIThread(FavoriteListModel favoriteList) {

													new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
														@Override
														public List<FavoriteListModel> doInBackground(MyDatabase db) {
															return db.getFavoriteListDao().getAll();
														}
													}, new RoomThreade.UiTask<List<FavoriteListModel>>() {
														@Override
														public void runOnUIThread(List<FavoriteListModel> allList) {
															data = new String[allList.size()];
															int id = 0;
															long Ids = 0;
															for (int i = 0; i < allList.size(); i++) {
																data[i] = allList.get(i).name;

																if (allList.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
																	Ids = allList.get(i).ids;
																}
															}
															if (spinner_list.getCount() > 0) {
																id = spinner_list.getSelectedItemPosition();
															}
															ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.item_spinner, data);

															adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);//отображение выпадающего списка
															spinner_list.setAdapter(adapter);
															spinner_list.setSelection(id);
															final long Ids1 = Ids;
															new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
																@Override
																public FavoriteModel doInBackground(MyDatabase db) {
																		FavoriteModel favoriteModel = new FavoriteModel();
																		Type type1 = new TypeToken<ArrayList<AudioModel>>() {
																		}.getType();

																		favoriteModel.ids = Ids1;
																		if (isFakeBigPlayerShow) {
																			favoriteModel.audio_id = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0);
																			ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type1);

																			if (mAudioList != null) {
																				for (int i = 0; i < mAudioList.size(); i++) {
																					if (mAudioList.get(i).audio_id == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) {
																						favoriteModel.compilation_id = mAudioList.get(i).compilation_id;
																					}
																				}

																			}

																		} else {
																			favoriteModel.audio_id = mAudioModel.audio_id;


																			favoriteModel.compilation_id = mAudioModel.compilation_id;
																		}

																	db.getFavoriteDao().insertAll(favoriteModel);

																	return favoriteModel;
																}
															}, new RoomThreade.UiTask<FavoriteModel>() {
																@Override
																public void runOnUIThread(FavoriteModel favorite) {
																	checkFavorite();
																}
															});


															adapter.notifyDataSetChanged();
														}
													});
												}
											});
											alert2.cancel();
											alert2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
											Toast.makeText(v.getContext(), "Успешно сохранено", Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(v.getContext(), "Список с таким именем уже существует", Toast.LENGTH_SHORT).show();
										}
									} else{
										
										Toast.makeText(v.getContext(), "Введите название", Toast.LENGTH_SHORT).show();
									}
										}
									});
								}
							});
							// Closes the new-list dialog and shows the picker dialog again.
							cancel_dialog.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									alert2.cancel();
									alert2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									alert.show();
								}
							});

						}
					});

					builder.setCancelable(false);
					// Needs the lists loaded and at least one list. The favourite is inserted with
					// the chosen list id. In the preview its compilation id comes from the stored
					// current list, and it stays unset if the id is not found there.
					save_item_list.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (data == null) return;
							if (data.length != 0) {
								new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
									@Override
									public FavoriteModel doInBackground(MyDatabase db) {
										FavoriteModel favoriteModel = new FavoriteModel();

										favoriteModel.ids = ids_item_spinner[0];

										Type type = new TypeToken<ArrayList<AudioModel>>() {
										}.getType();
										if (isFakeBigPlayerShow) {
											favoriteModel.audio_id = Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0);
											ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type);
											if (mAudioList != null) {
												for (int i = 0; i < mAudioList.size(); i++) {
													if (mAudioList.get(i).audio_id == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) {
														favoriteModel.compilation_id = mAudioList.get(i).compilation_id;
													}
												}

											}
										} else {
											favoriteModel.audio_id = mAudioModel.audio_id;
											favoriteModel.compilation_id = mAudioModel.compilation_id;
										}

										db.getFavoriteDao().insertAll(favoriteModel);
										return favoriteModel;
									}
								}, new RoomThreade.UiTask<FavoriteModel>() {
									@Override
									public void runOnUIThread(FavoriteModel favoriteModel) {
										checkFavorite();
									}
								});
								alert.cancel();

								Toast toast = Toast.makeText(v.getContext(), "Успешно сохранено", Toast.LENGTH_SHORT);
								toast.show();
							}else{



								Toast toast = Toast.makeText(v.getContext(), "Добавьте хотя бы 1 список", Toast.LENGTH_SHORT);
								toast.show();
							}
						}
					});
					cancel_dialog_save.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
				}
				else{
					// Deletes by the same id the check used: the stored current id in the preview,
					// otherwise the model's id.
					new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
						@Override
						public FavoriteModel doInBackground(MyDatabase db) {

							// Removal uses the id that was checked: the stored current one in the fake player.
							db.getFavoriteDao().deleteRow(isFakeBigPlayerShow ? Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0) : mAudioModel.audio_id);
							return null;
						}
					}, new RoomThreade.UiTask<FavoriteModel>() {
						@Override
						public void runOnUIThread(FavoriteModel favoriteModel) {
							checkFavorite();
						}
					});
					mActivity.Update();
				}
			}
		});
	}


/**
 * Fills the preview layout. The title and seek bar come from mAudioModel's first part, with zero
 * progress and the full length. The description, parts list and read-more button come from the
 * stored current list entry. The clipped line count is saved in flag_button_text and
 * current_lines_comp so the big layout can reuse it.
 */
public void FakePlayer(){
	final ProgressBar seek_bar = findViewById(R.id.seek_bar_fake);
	seek_bar.setProgress(0);
	seek_bar.setMax(mAudioModel.files.get(0).duration);
	((TextView)findViewById(R.id.time_now_fake)).setText(Utils.secToStringTime(0));
	((TextView)findViewById(R.id.time_end_fake)).setText(Utils.secToStringTime(seek_bar.getMax()));

	((TextView)findViewById(R.id.title_fake)).setText(spannebleText(mAudioModel.title, " (" + mAudioModel.year + ")"));
	final String text_more = mAudioModel.title;

	final TextView desc_fake = findViewById(R.id.desc_fake);
	if(desc_fake != null) {
		desc_fake.setMaxLines(100);
		desc_fake.setText(Html.fromHtml(getDesc()));
		desc_fake.post(new Runnable() {
			@Override
			public void run() {

				// Same three-line rule as setDataToPlayer. Example: line height 40, box 400, 15
				// lines gives 600 > 520, so the text is clipped to 10 lines and that 10 is stored
				// for later.
				if (desc_fake.getLineCount() * desc_fake.getLineHeight() > desc_fake.getHeight() + desc_fake.getLineHeight() * 3) {
					findViewById(R.id.btn_read_more_fake).setVisibility(View.VISIBLE);

					desc_fake.setMaxLines(desc_fake.getHeight() / desc_fake.getLineHeight());
					flag_button_text = true;
					current_lines_comp = desc_fake.getHeight() / desc_fake.getLineHeight();
				} else {
					findViewById(R.id.btn_read_more_fake).setVisibility(View.GONE);
				}
			}
		});
		requestLayout();
	}

					Button btn_read_more_fake =   (Button) findViewById(R.id.btn_read_more_fake);
	btn_read_more_fake.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
			mActivity.newFragment(FullDescFragment.newInstance(getDesc(), text_more), R.layout.fragment_full_desc, true);

		}
	});

	RecyclerView recyclerView_fake = findViewById(R.id.recycler_view_fake);
	recyclerView_fake.setHasFixedSize(true);
	LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
	recyclerView_fake.setLayoutManager(layoutManager);

	Type type1 = new TypeToken<ArrayList<AudioModel>>() {
	}.getType();
	ArrayList<AudioModel> mAudioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type1);

	if(mAudioList!= null){

		for (int i=0; i<mAudioList.size(); i++){
			if(mAudioList.get(i).audio_id == Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)){
                // Both branches build a new adapter, so each call rebinds the list to the stored
                // current entry.
                if(adapter_fake == null) {
                    adapter_fake = new PlayerAdapter(mActivity, mAudioList.get(i), mAudioList, Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0), isFakeBigPlayerShow);
                    recyclerView_fake.setAdapter(adapter_fake);
                }else {
                    adapter_fake = new PlayerAdapter(mActivity, mAudioList.get(i), mAudioList, Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0), isFakeBigPlayerShow);
                    recyclerView_fake.setAdapter(adapter_fake);
                }
				recyclerView_fake.scrollToPosition(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_CURRENT,0));

				if (mAudioList.get(i).files.size() > 1) {
					recyclerView_fake.setVisibility(View.VISIBLE);
					ViewGroup.MarginLayoutParams  marginLayoutParams = (ViewGroup.MarginLayoutParams) recyclerView_fake.getLayoutParams();
					marginLayoutParams.height =  Utils.dptopx(mActivity, 96);
					recyclerView_fake.setLayoutParams(marginLayoutParams);

					if(mAudioList.get(i).files.size() > 2)
					{
						marginLayoutParams.height =  Utils.dptopx(mActivity, 126);
						marginLayoutParams.setMargins(0,0,0,Utils.dptopx(mActivity, 16));
						recyclerView_fake.setLayoutParams(marginLayoutParams);
					}

				} else {
					recyclerView_fake.setVisibility(View.GONE);
				}
			}
		}
	}

	// Shares the base-size fields with the big layout and reads them only while flag_create_fake
	// is false. Only the collapse in hideBigPlayer sets that flag.
	koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size",0);
	if(!flag_create_fake) {
		title_text = ((TextView) findViewById(R.id.title_fake)).getTextSize();
		desc_text = ((TextView) findViewById(R.id.desc_fake)).getTextSize();
		time_now_text = ((TextView) findViewById(R.id.time_now_fake)).getTextSize();
		subtitle_text = ((TextView) findViewById(R.id.subtitle_fake)).getTextSize();
		time_end_text = ((TextView) findViewById(R.id.time_end_fake)).getTextSize();
		button_text = ((Button) findViewById(R.id.btn_read_more_fake)).getTextSize();
	}
	textSize(R.id.title_fake, title_text);
	textSize(R.id.desc_fake, desc_text);
	textSize(R.id.time_now_fake, time_now_text);
	textSize(R.id.subtitle_fake, subtitle_text);
	textSize(R.id.time_end_fake, time_end_text);
	((Button) findViewById(R.id.btn_read_more_fake)).setTextSize(TypedValue.COMPLEX_UNIT_PX, button_text + koef);
	
}

	/**
	 * Reads the "repeate" preference that the repeat button toggles. When it is true, next and
	 * previous stay within the same audio's parts.
	 */
	private boolean isNeedRepeate() {
		return Utils.getSharedPreferences(mActivity.getApplicationContext()).getBoolean("repeate", false);
	}
}
