/*
 * Defines four states of a check: idle, in progress, passed and failed.
 */
package ru.valvotra.vpn.data.model

enum class CheckState { IDLE, CHECKING, OK, FAILED }
