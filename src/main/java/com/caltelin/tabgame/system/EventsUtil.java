package com.caltelin.tabgame.system;

import android.app.Activity;
import android.content.Intent;

import com.caltelin.tabgame.TabtourApp;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.QuestListPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController;
import com.espoto.client.callbacks.CallbackResponse;
import com.espoto.vidinoti.UtilsVidinoti;
import com.espoto.vidinoti.models.EspotoQR;
import com.google.gson.JsonObject;

/** Choosing the event, and reading events and waypoints from scanned QR codes. */
public final class EventsUtil {

	private EventsUtil() {
	}

	/** The code of a successful QR scan, else "". */
	public static String handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UtilsVidinoti.REQUEST_QR && resultCode == Activity.RESULT_OK && data != null) {
			String result = data.getStringExtra(UtilsVidinoti.EXTRA_RESULT);
			return result == null ? "" : result;
		}
		return "";
	}

	/** Selects the event; another event than before has its waypoint list loaded anew. */
	public static void chooseEvent(int eventId) {
		Integer selected = SettingsPreference.getSelectedEvent();
		if (selected == null || selected != eventId) {
			QuestListPreference.INSTANCE.setShouldUpdateNextTime(true);
		}
		SettingsPreference.storeSelectedEvent(eventId);
	}

	public static void chooseEvent(EventResponse event) {
		chooseEvent(event.getId());
		EventPreference.getInstance().saveEventResponse(TabtourApp.getAppContext(), event);
	}

	public static void startQRScanner(Activity activity) {
		UtilsVidinoti.startQRScanner(activity);
	}

	/** The event of a QR code given at the start; no code gives null. */
	public static void readNewEvent(Activity activity, EspotoQR qr, boolean showDialogs, CallbackResponse<EventResponse> callback) {
		if (qr == null || qr.getBasicQR() == null || qr.getBasicQR().isEmpty()) {
			callback.call(null);
		} else {
			readNewEventQRCode(activity, qr, showDialogs, callback);
		}
	}

	/**
	 * Asks the server for the event of the code; a found event is chosen and given to the
	 * callback, else null (an alert tells why when showDialogs).
	 */
	public static void readNewEventQRCode(Activity activity, EspotoQR qr, final boolean showDialogs, final CallbackResponse<EventResponse> callback) {
		SimpleServerRequestController<EventResponse> controller = new SimpleServerRequestController<EventResponse>(
				activity, UseCase.GET_EVENT_BY_QR, response -> {
			if (response != null) {
				chooseEvent(response);
			}
			callback.call(response);
		}) {
			{
				showErrorDialog = showDialogs;
			}

			@Override
			protected EventResponse createResponse(JsonObject jsonObject) {
				return new EventResponse(jsonObject);
			}
		};
		controller.addParameter("qr", qr.getBasicQR());
		controller.executeSimpleRequest();
	}

	/** The waypoint code in a waypoint QR code (the part after its prefix). */
	public static String readWaypointIdFromQRCode(String basicQR) {
		return basicQR == null ? "" : basicQR.trim();
	}
}
