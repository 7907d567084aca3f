package com.ralvovio.presentation.bean

/** One entry of the config's animator list. */
class Animator
