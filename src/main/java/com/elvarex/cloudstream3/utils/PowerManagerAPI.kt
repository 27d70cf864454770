package com.elvarex.cloudstream3.utils

private const val PACKAGE_NAME = "com.jetstream"
private const val TAG = "PowerManagerAPI"
