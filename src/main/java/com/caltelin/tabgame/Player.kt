package com.caltelin.tabgame

/** The concrete home screen. */
class Player : MainActivity()
