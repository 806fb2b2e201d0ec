package com.garromex.app.companion.ui
