#!/usr/bin/env bash
# Sound device stand-in: these machines have no sound card, so this installs Debian's PulseAudio
# with a null sink (and the ALSA plug-in that routes Java Sound's "default" device to it) when
# missing, and starts it when no server runs. Java Sound then plays to it in real time; without
# rewinds, since with them the null sink stalls for about 2 s after each flush of a line.
set -e
if ! dpkg -s pulseaudio libasound2-plugins >/dev/null 2>&1; then
  apt-get install -y -q pulseaudio libasound2-plugins >/dev/null 2>&1 \
    || { apt-get update -q >/dev/null && apt-get install -y -q pulseaudio libasound2-plugins >/dev/null; }
fi
if ! pulseaudio --check 2>/dev/null; then
  pulseaudio --daemonize=yes --exit-idle-time=-1 -n --load="module-null-sink norewinds=1" \
    --load=module-native-protocol-unix 2>/dev/null
  sleep 1
fi
pulseaudio --check
