#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window, under Xvfb when there is no display.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# The phone's memory card e: (the default Temp Dir is e:/other/) under MicroEmulator's filesystem.
mkdir -p "$HOME/.microemulator/filesystem/e:"
USER_HOME="$HOME"
# Without a sound card, ALSA's null device lets the MIDI sequencer play (ALSA reads $HOME).
if ! grep -q '^ *[0-9]' /proc/asound/cards 2>/dev/null; then
    mkdir -p target/alsa
    printf 'pcm.!default {\n  type null\n}\nctl.!default {\n  type hw\n  card 0\n}\n' > target/alsa/.asoundrc
    export HOME="$PWD/target/alsa"
fi
set -- java -Duser.home="$USER_HOME" -Dmicroedition.locale=en -cp "$(cat target/classpath.txt):target/classes" \
    org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem MixerMain
if [ -z "$DISPLAY" ]; then set -- xvfb-run -a -s "-screen 0 1024x768x24" "$@"; fi
exec "$@"
