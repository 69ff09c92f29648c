/*
 * A tap on the button sends the LOGIN request. A reply with "token" stores the token and, if
 * present, the player id, then closes the screen. A reply without "token", or no reply, leaves the
 * screen open for another try.
 */
package com.caltelin.tabgame

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.caltelin.tabgame.activities.DefaultBackgroundActivity
import com.caltelin.tabgame.preferences.SettingsPreference
import com.caltelin.tabgame.system.UseCase
import com.caltelin.tabgame.usecasecontroller.SimpleServerRequestController
import com.espoto.client.callbacks.CallbackResponse
import com.google.gson.JsonObject

/** Sign-in stand-in: one button gets a token and the player id from the server and stores them. */
class Login : DefaultBackgroundActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.loginButton).setOnClickListener { signIn() }
    }

    private fun signIn() {
        // An anonymous subclass, because createResponse must be supplied. Here it returns the
        // parsed JSON unchanged.
        object : SimpleServerRequestController<JsonObject>(this, UseCase.LOGIN, CallbackResponse { reply ->
            if (reply != null && reply.has("token")) {
                SettingsPreference.storeToken(reply.get("token").asString)
                if (reply.has("playerId")) {
                    // The player id is optional. Without it, only the token is stored.
                    SettingsPreference.storePlayerID(reply.get("playerId").asInt)
                }
                // Reached only after a token was stored.
                finish()
            }
        }) {
            override fun createResponse(jsonObject: JsonObject): JsonObject = jsonObject
        }.executeSimpleRequest()
    }

    override fun getActivityTitle(): String = getString(R.string.screens_title_login)

    override fun getVisibilityOfFooterForDefaultBranding(): Int = View.VISIBLE
}
