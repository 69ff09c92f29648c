/*
 * Lets a user pick an event to play: the configured main event, the event already selected, one
 * from a list, or one read from a scanned QR code. Click handlers are attached in onResume and
 * removed in onPause. A QR result arrives through onActivityResult and is checked in init on the
 * next resume. Choosing the main event or continuing fetches the event with a GET_EVENT request,
 * stores it, then opens Player and closes this screen.
 */
package com.caltelin.tabgame

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.espoto.client.callbacks.CallbackResponse
import com.espoto.core.EspotoCoreApplication
import com.espoto.vidinoti.models.EspotoQR
import com.google.gson.JsonObject
import com.caltelin.tabgame.activities.HomeBackgroundActivity
import com.caltelin.tabgame.preferences.PersonSettingsPreference
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.response.EventResponse
import com.caltelin.tabgame.system.EventsUtil
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.system.Util
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController

class EasyEventSelection : HomeBackgroundActivity(), View.OnClickListener {
	private var mainEvent: EventResponse? = null
	/**
	 * Main event name is truncated to this length: 30 by default, 42 on tablets.
	 */
	private var maxLength = 30
	private var mainEventId = 1
	private var mainEventName = ""
	/**
	 * Holds the QR text from the scanner result; empty means no scan is waiting to be processed.
	 */
	private var qrCheckInAtStart = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.easy_event_selection)
		if (EspotoCoreApplication.isTablet()) {
			maxLength = 42
		}
		mainEventId = PersonSettingsPreference.getInstance().getMainEventId(this)
		mainEventName = PersonSettingsPreference.getInstance()
				.getMainEventName(this)
		var button = findViewById<Button>(R.id.easyEventMain)
		button.text = Util.checkStringLength(mainEventName, maxLength)
		button = findViewById<Button>(R.id.easyEventContinue)
		button.text = getString(R.string.easy_event_selection_continue)
		// This runs before the resource flag check below, so that flag still hides the main button
		// even when this method made it visible.
		updateMainEventButton()
		if (resources.getBoolean(R.bool.easyEventHideMain)) {
			button = findViewById<Button>(R.id.easyEventMain)
			button.visibility = View.GONE
		}
	}

	override fun onResume() {
		super.onResume()
		// Listeners are attached only while the activity is in the foreground and are cleared in
		// onPause.
		findViewById<Button>(R.id.easyEventMain).setOnClickListener(this)
		findViewById<Button>(R.id.easyEventContinue).setOnClickListener(this)
		findViewById<Button>(R.id.easyEventScan).setOnClickListener(this)
		findViewById<Button>(R.id.easyEventList).setOnClickListener(this)
		findViewById<View>(com.caltelin.tabtour.R.id.headerLoginButton).setOnClickListener(this)
		// Runs on every resume, so a scan stored by onActivityResult is handled once the activity
		// returns to the foreground.
		init()
	}

	override fun onPause() {
		super.onPause()
		findViewById<Button>(R.id.easyEventMain).setOnClickListener(null)
		findViewById<Button>(R.id.easyEventContinue).setOnClickListener(null)
		findViewById<Button>(R.id.easyEventScan).setOnClickListener(null)
		findViewById<Button>(R.id.easyEventList).setOnClickListener(null)
		findViewById<View>(com.caltelin.tabtour.R.id.headerLoginButton).setOnClickListener(null)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The returned string is kept and used by init; an empty value leaves init with nothing to
		// do.
		qrCheckInAtStart = EventsUtil.handleActivityResult(requestCode, resultCode, data)
	}

	override fun onClick(v: View) {
		Util.singleButtonVibration(v.context)
		when (v.id) {
			com.caltelin.tabtour.R.id.easyEventMain -> {
				// The main event id is set as the choice before checkInEvent requests the event
				// from the server.
				EventsUtil.chooseEvent(mainEventId)
				checkInEvent()
			}
			// Requests the event already chosen, without setting the main event first.
			com.caltelin.tabtour.R.id.easyEventContinue -> checkInEvent()
			com.caltelin.tabtour.R.id.easyEventList -> {
				val intent = Intent(this@EasyEventSelection, Events::class.java)
				intent.putExtra("KEY_COMING_FROM_EASY_EVENT_SELECTION", true)
				intent.putExtra("KEY_MAIN_EVENT_ID", mainEventId)
				startActivity(intent)
			}
			com.caltelin.tabtour.R.id.easyEventScan -> EventsUtil.startQRScanner(this@EasyEventSelection)
		}
	}

	private fun init() {
		if (qrCheckInAtStart.isNotEmpty()) {
			Log.d("EasyEventSelection", "qrCheckInAtStart: $qrCheckInAtStart")
			val qr = EspotoQR(this, qrCheckInAtStart)
			// A non-null event opens Player with the stack cleared above it. A null result empties
			// the stored QR text, so the next resume does not read the same code again.
			EventsUtil.readNewEventQRCode(this, qr, true, object : CallbackResponse<EventResponse> {
				override fun call(response: EventResponse?) {
					if (response != null) {
						val intent = Intent(this@EasyEventSelection, Player::class.java)
						intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
						startActivity(intent)
						finish()
					} else {
						qrCheckInAtStart = ""
					}
				}
			})
		}
	}

	override fun getActivityTitle(): String = ""

	// no footer elements in easy event selection
	override fun getVisibilityOfFooterForDefaultBranding(): Int = View.GONE

	private fun checkInEvent() {
		// The anonymous subclass builds an EventResponse from the JSON reply. A null response does
		// nothing, so the user stays on this screen.
		object : SimpleServerRequestController<EventResponse>(this@EasyEventSelection,
				UseCase.GET_EVENT, object : CallbackResponse<EventResponse> {
			override fun call(response: EventResponse?) {
				if (response != null) {
					EventsUtil.chooseEvent(response)
					checkInEventDone()
				}
			}
		}) {
			override fun createResponse(jsonObject: JsonObject): EventResponse {
				return EventResponse(jsonObject)
			}
		}.executeSimpleRequest()
	}

	private fun checkInEventDone() {
		val intent = Intent(this@EasyEventSelection, Player::class.java)
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		startActivity(intent)
		finish()
	}

	private fun updateMainEventButton() {
		val selectedEvent: Int? = SettingsPreference.getSelectedEvent()
		// Shows "continue" only for a logged-in user whose selected event is set, differs from the
		// main event and is neither 0 nor 1. Example: selected 5, main 3, logged in shows
		// continue; selected 1 shows the main button.
		if (selectedEvent != null && selectedEvent != mainEventId
				&& selectedEvent != 0 && selectedEvent != 1
				&& SettingsPreference.isLoggedIn()) {
			findViewById<TextView>(R.id.easyEventIntro).text =
					getString(R.string.easy_event_selection_intro_continue)
			findViewById<Button>(R.id.easyEventMain).visibility = View.GONE
			findViewById<Button>(R.id.easyEventContinue).visibility = View.VISIBLE
		} else {
			findViewById<TextView>(R.id.easyEventIntro).text =
					getString(R.string.easy_event_selection_intro)
			findViewById<Button>(R.id.easyEventMain).visibility = View.VISIBLE
			findViewById<Button>(R.id.easyEventContinue).visibility = View.GONE
		}
	}
}
