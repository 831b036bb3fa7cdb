#!/usr/bin/env bash
# Starts the app the way its users do, with Robolectric as the host: ValvotraApp, then
# ComposeMainActivity, against the backend stand-in on 127.0.0.1. Pictures and log in target/start/.
set -euo pipefail
cd "$(dirname "$0")/.."
tools/android-setup.sh
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
ls -l target/start
