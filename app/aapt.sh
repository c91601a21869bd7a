#!/usr/bin/env bash
# Makes R (for the app's packages and each AAR's) and the resource apk Robolectric reads, with Debian's aapt.
# aapt.sh <src/main> <unpacked AARs dir> <framework-res.apk> <R sources dir> <resources.ap_>
set -euo pipefail
main=$1 aars=$2 framework=$3 gen=$4 apk=$5
app_packages="com.free.vpn.norderel:com.free.vpn.shoora:com.miderex.core:com.norderel.feature.ad.admob.adapter:com.component.featurebase"
# Not com.norderel.feature.turntable: its R$anim... classes already hold those ids, and a generated R's nested
# classes would compile to the same class names (turntable_public.xml gives the app's R the same ids).
res_args=() packages=$app_packages
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" \
  --extra-packages "$packages" -I "$framework" -J "$gen" -F "$apk"
