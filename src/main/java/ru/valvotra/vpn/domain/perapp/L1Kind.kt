/*
 * Names the two directions an L1Program can take toward its packages: allow or disallow.
 */
package ru.valvotra.vpn.domain.perapp

enum class L1Kind { ALLOW, DISALLOW }
