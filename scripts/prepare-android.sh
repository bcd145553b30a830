#!/usr/bin/env bash
# Unpacks the AndroidX libraries that Maven copied into target/aars (their classes straight into
# the class outputs) and links the app's resources with Debian's aapt: R classes for the app, its
# .shared package and every library, a resource apk and the config that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # archive, class output
  local archive=$1 out=$2 work
  mkdir -p "$out"
  if [[ $archive == *.jar ]]; then
    unzip -qqo "$archive" -d "$out"
    rm -rf "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/*.DSA "$out"/module-info.class "$out"/META-INF/versions
    return
  fi
  work=$aars/unpacked/$(basename "$archive" .aar)
  mkdir -p "$work"
  unzip -qo "$archive" -d "$work"
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [[ -f $jar ]] && unpack "$jar" "$out"
  done
  if [[ -d $work/res ]]; then
    # aapt 1 reads neither <id name="x"/> nor the android:lStar attribute of newer platforms.
    find "$work/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resources+=(-S "$work/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n1)")
}

resources=()
packages=(emu.x360mobile.controller.shared)
for archive in "$aars"/main/*; do unpack "$archive" "$target/classes"; done
for archive in "$aars"/test/*; do unpack "$archive" "$target/test-classes"; done

mkdir -p "$target/generated-sources/r" "$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 35 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk" -A "$target/assets"

config=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat > "$config" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$target/assets
android_custom_package=emu.x360mobile.controller
PROPERTIES
