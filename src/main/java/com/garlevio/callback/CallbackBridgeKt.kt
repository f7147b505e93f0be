package com.garlevio.callback
