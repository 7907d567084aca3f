package com.ralvovio.presentation.bean

/** The app version the server announces. */
class Version
