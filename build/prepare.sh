#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aar (classes.jar into classes/, res/ for aapt),
# mends the three resource forms Debian's aapt cannot read, then runs aapt: R classes for the app and every library,
# and the resource package that Robolectric reads (test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-x"
stamp="$out/aar-x/.done"
if [ ! -f "$stamp" ] || [ -n "$(find "$out/aar" -newer "$stamp" -name '*.aar' 2>/dev/null)" ]; then
  rm -rf "$out/aar-x"; mkdir -p "$out/aar-x"
  for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-x/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      case "$name" in
        monitor-*) mkdir -p "$out/test-classes"; (cd "$out/test-classes" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true);;
        *) (cd "$out/classes" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true);;
      esac
    fi
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$stamp"
fi
resargs=(); pkgs=()
for dir in "$out"/aar-x/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  case "$(basename "$dir")" in monitor-*) continue;; esac
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resargs+=(-S "$dir/res")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/marshmallow_home.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/marshmallow_home.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lczmlc.marshmallow_home
PROPS
