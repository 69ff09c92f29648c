package com.caltelin.tabgame.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.model.QuestDB;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.espoto.core.callbacks.Callback;

import java.util.regex.Pattern;

/** Connection check, the app's dialogs and text helpers. */
public final class Util {

	private static final String LOG_TAG = Util.class.getSimpleName();

	/** BBCode to HTML, the same tags the web view knows. */
	private static final String[][] BBCODE_RULES = {
			{"\\[b\\]", "<strong>"}, {"\\[/b\\]", "</strong>"},
			{"\\[i\\]", "<em>"}, {"\\[/i\\]", "</em>"},
			{"\\[u\\]", "<u>"}, {"\\[/u\\]", "</u>"},
			{"\\[br\\]", "<br>"},
			{"\\[url=([^\\]]*)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>"},
			{"\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>"},
			{"\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\"/>"},
	};

	private Util() {
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//region dialogs

	public static void showAlertOkay(Activity activity, String message, String title) {
		showAlertOkay(activity, message, title, null, true);
	}

	public static void showAlertOkay(Activity activity, String message, String title, final Callback ok, boolean cancelable) {
		showAlert(activity, message, title, ok, cancelable);
	}

	public static void showAlertOkayWithoutTitle(Activity activity, String message) {
		showAlertOkay(activity, message, null);
	}

	public static void showNotOnlineDialog(Activity activity, Callback retry, Callback cancel) {
		showTryAgainDialog(activity, retry, cancel, activity.getString(R.string.not_online_title),
				activity.getString(R.string.not_online_message));
	}

	/** "Try again" runs retry, "Cancel" runs cancel (either may be null). */
	public static void showTryAgainDialog(Activity activity, final Callback retry, final Callback cancel, String title, String message) {
		if (activity == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.try_again, (dialog, which) -> {
					if (retry != null) {
						retry.call();
					}
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
					if (cancel != null) {
						cancel.call();
					}
				});
		if (title != null && !title.isEmpty()) {
			builder.setTitle(title);
		}
		showDialogSafe(builder.create());
	}

	public static void showNoStatisticsDialog(Activity activity, Callback ok) {
		showAlertOkay(activity, activity.getString(R.string.no_statistics_message), null, ok, true);
	}

	/** Shows the dialog unless its window is gone (e.g. the activity has finished). */
	public static void showDialogSafe(Dialog dialog) {
		if (dialog == null) {
			return;
		}
		try {
			dialog.show();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "dialog not shown", e);
		}
	}

	/** The waypoint's title and text, on the screen in front. */
	public static void showWaypointInfoDialog(int waypointId) {
		WaypointDB waypoint = QuestListPreference.INSTANCE.getWaypoint(waypointId);
		if (waypoint != null) {
			showAlert(TabtourApp.getCurrentActivity(), fromBbcode(waypoint.getText()), waypoint.getTitle(), null, true);
		}
	}

	/**
	 * The quest's text after a right or wrong answer (an info spot's after-answer text), on the
	 * screen in front.
	 */
	public static void showAfterAnswerText(int waypointId, boolean wrong) {
		WaypointDB waypoint = QuestListPreference.INSTANCE.getWaypoint(waypointId);
		if (waypoint == null) {
			return;
		}
		QuestDB quest = waypoint.getQuest();
		String text;
		String title;
		if (quest != null) {
			text = wrong ? quest.getAfterAnswerWrong() : quest.getAfterAnswerRight();
			title = quest.getName();
		} else {
			text = waypoint.getAfterAnswer();
			title = waypoint.getTitle();
		}
		showAlert(TabtourApp.getCurrentActivity(), fromBbcode(text), title, null, true);
	}

	private static void showAlert(Activity activity, CharSequence message, String title, final Callback ok, boolean cancelable) {
		if (activity == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					if (ok != null) {
						ok.call();
					}
				});
		if (title != null && !title.isEmpty()) {
			builder.setTitle(title);
		}
		showDialogSafe(builder.create());
	}

	private static CharSequence fromBbcode(String text) {
		return Html.fromHtml(bbcode(text), Html.FROM_HTML_MODE_LEGACY);
	}

	//endregion

	//region text

	/** Shortens a text longer than maxLength to maxLength characters ending in "...". */
	public static String checkStringLength(String text, int maxLength) {
		if (text == null) {
			return "";
		}
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - 3)) + "...";
	}

	public static String bbcode(String text) {
		if (text == null) {
			return "";
		}
		String result = text.replace("\r\n", "\n").replace("\n", "<br>");
		for (String[] rule : BBCODE_RULES) {
			result = Pattern.compile(rule[0], Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(result).replaceAll(rule[1]);
		}
		return result;
	}

	/**
	 * Removes every block from a start marker to the next end marker, both included (case ignored).
	 * E.g. ("a&lt;style x&gt;b&lt;/style&gt;c", "&lt;style", "/style&gt;") gives "ac".
	 */
	public static String removeFromStartingToEndString(String text, String start, String end) {
		if (text == null) {
			return "";
		}
		return Pattern.compile(Pattern.quote(start) + ".*?" + Pattern.quote(end), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
				.matcher(text).replaceAll("");
	}

	/** Strips HTML tags (a line break becomes a space) and decodes the common entities. */
	public static String removeHtmlTags(String text) {
		if (text == null) {
			return "";
		}
		return text.replaceAll("(?i)<br\\s*/?>", " ")
				.replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	//endregion

	public static void singleButtonVibration(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrator.vibrate(30);
		}
	}
}
