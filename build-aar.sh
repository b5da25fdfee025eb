#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes into the class output folders) and runs
# Debian's aapt over the app's resources and the AARs' resources, writing R sources and target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T="${1:-target}"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/generated-sources/aapt"
unpack() { # list-file, class output folder
  tr ':' '\n' < "$1" | while read -r aar; do
    [ -n "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      # aapt v1 does not know aapt2's <id name="x"/> shorthand.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
    echo "$d"
  done
}
main=$(unpack "$T/aar-main.txt" "$T/classes")
test_only=$(comm -13 <(tr ':' '\n' < "$T/aar-main.txt" | sort) <(tr ':' '\n' < "$T/aar-test.txt" | sort) | paste -sd: -)
echo "$test_only" > "$T/aar-test-only.txt"
unpack "$T/aar-test-only.txt" "$T/test-classes" > /dev/null
res=()
for d in $main; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -0 png -0 db -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" -F "$T/app.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.preference:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:androidx.window
