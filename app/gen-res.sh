#!/usr/bin/env bash
# Runs Debian's aapt over src/main/res (and src/main/assets) plus the res of every AAR that the libs module unpacked:
#   $T/generated-sources/r/**/R.java  (app package, et_kutils, brarivel + one R per library package)
#   $T/app-res.apk                    (binary resources and assets for Robolectric)
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/generated-sources/r
S_ARGS=(-S ../src/main/res)
PKGS=(cz.jalmevel.et_kutils cz.brarivel.application)
for d in ../libs/target/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" $T/aar-res/$n
    S_ARGS+=(-S $T/aar-res/$n)
  fi
  # every library with an R.txt gets its own R class (same ids as the app's)
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# AARs carry aapt2-style merged values; make the copies digestible for aapt (v1):
#  <id name=x/> -> <item type="id" name=x/>; no format= on android: attrs; no repeated <attr> in a styleable;
#  @id/x -> @+id/x (aapt v1 resolves @id/x only after an earlier @+id/x in the same file)
find $T/aar-res -path '*/values*/*.xml' -exec perl -0pi -e '
  s{<id\s+(name="[^"]*")\s*/>}{<item type="id" $1/>}g;
  s{<id\s+(name="[^"]*")\s*>\s*</id>}{<item type="id" $1/>}g;
  s{<attr\s+format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g;
  s{<attr\s+(name="android:[^"]*")\s+format="[^"]*"}{<attr $1}g;
  s{(<declare-styleable\b.*?</declare-styleable>)}{my $b=$1; my %s; $b =~ s{(\s*<attr\s+name="([^"]+)"\s*/>)}{$s{$2}++ ? "" : $1}ge; $b}gse;
' {} +
find $T/aar-res -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
A_ARGS=()
[ -d ../src/main/assets ] && A_ARGS=(-A ../src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M ../src/main/AndroidManifest.xml "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" -J $T/generated-sources/r --extra-packages "$EXTRA" \
  -F $T/app-res.apk
