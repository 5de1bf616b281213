package com.renbenia.godiptv.model
