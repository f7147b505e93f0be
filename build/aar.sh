#!/usr/bin/env bash
# Unpacks each AAR on the classpath ($1, colon-separated) into $2: every classes.jar into $2/classes,
# then Debian's aapt makes R (compiled into $2/classes) and $2/resources.ap_ from all their res/.
set -e
out=$2
rm -rf "$out" && mkdir -p "$out/classes" "$out/r" "$out/assets"
res=()
IFS=: read -ra entries <<< "$1"
for aar in "${entries[@]}"; do
  [[ $aar == *.aar ]] || continue
  dir=$out/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar" classes.jar res)
  [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f --auto-add-overlay --extra-packages com.stripe.android:com.stripe.android.stripe3ds2 \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -m -J "$out/r" -F "$out/resources.ap_"
javac -nowarn -d "$out/classes" $(find "$out/r" -name R.java)
