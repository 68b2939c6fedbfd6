#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes every R and the
# resources.ap_ with Debian's aapt, and compiles the C stand-ins in stubs/native.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/aar-test-classes $T/generated-sources/r $T/native
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case "$d" in
    */monitor-*|*/espresso-*) out=$T/aar-test-classes ;;  # Robolectric's own AARs: test class path only
    *) out=$T/classes ;;
  esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}:com.elritix.facedetection")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$extra" -F $T/resources.ap_
# the project keeps its own Manifest class (src/main/java)
rm -f $T/generated-sources/r/com/lanrilia/project/pororocon/Manifest.java
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
for c in stubs/native/*.c; do
  gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$c" -o "$T/native/lib$(basename "$c" .c).so"
done
# the backend stand-in (stubs/java/backend): its certificate, a trust store with it, and a hosts
# file that sends the code's host names to this machine
mkdir -p $T/backend
if [ ! -f $T/backend/truststore.p12 ]; then
  keytool -genkeypair -keystore $T/backend/server.p12 -storetype PKCS12 -storepass changeit -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.app-backend.example \
    -ext SAN=dns:www.app-backend.example,dns:server.example -noprompt
  keytool -exportcert -keystore $T/backend/server.p12 -storepass changeit -alias backend -file $T/backend/server.crt
  keytool -importcert -keystore $T/backend/truststore.p12 -storetype PKCS12 -storepass changeit -alias backend \
    -file $T/backend/server.crt -noprompt
fi
echo "127.0.0.1 www.app-backend.example server.example" > $T/backend/hosts
