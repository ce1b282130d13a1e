#!/usr/bin/env bash
# Called by exec-maven-plugin.
#   main: aar classes.jar -> target/classes; aapt over app + library res -> target/app.ap_;
#         library R classes (same ids) compiled into target/classes; Robolectric test_config.properties.
#   test: test-scope aar classes.jar -> target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
mode=${1:-main}

explode() { # $1 = x.aar -> target/aar/x/ (classes.jar, libs/, res/, R.txt, AndroidManifest.xml)
  local d=${1%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$1" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  echo "$d"
}
unpack_classes() { # $1 = exploded aar dir, $2 = dest
  local f
  for f in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$f" ] || continue
    unzip -qqo "$f" -d "$2"
  done
  return 0
}

if [ "$mode" = test ]; then
  mkdir -p "$T/test-classes"
  for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] && continue
    unpack_classes "$(explode "$a")" "$T/test-classes"
  done
  exit 0
fi

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: aapt/framework-res missing, installing them" >&2
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi

mkdir -p "$T/classes" "$T/r-gen" "$T/lib-res"
rm -rf "$T/r-gen"/* "$T/lib-res"/*
res_args=()
pkgs=()
for a in "$T"/aar/main/*.aar; do
  d=$(explode "$a"); n=$(basename "$d")
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 fixes on a copy: no android:lStar (API 31) in its API-29 framework-res; no <id name=".."/> shorthand
    cp -r "$d/res" "$T/lib-res/$n"
    find "$T/lib-res/$n" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$T/lib-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

assets=()
[ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -m -J "$T/r-gen" --extra-packages "$extra" -F "$T/app.ap_"

# the app's own R is hand-written in src/main/java (ids pinned by res/values/public.xml)
rm -f "$T/r-gen/${app_pkg//.//}/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r-gen" -name R.java)

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$app_pkg
EOF
echo "android-prep: ${#res_args[@]} res args, $(echo "$extra" | tr : '\n' | wc -l) library R packages"
