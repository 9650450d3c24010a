package com.norrovel.app
