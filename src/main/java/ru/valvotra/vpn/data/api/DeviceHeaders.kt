/*
 * Header names that ValvotraApi.me uses to send the device manufacturer and model.
 */
package ru.valvotra.vpn.data.api

const val DEVICE_MANUFACTURER_HEADER = "X-Device-Manufacturer"

const val DEVICE_MODEL_HEADER = "X-Device-Model"
