# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and one aapt run
# over their res, Capacitor's and the app's writes target/res.apk and the R classes of all but the app.
set -e
cd target
rm -rf aar-x gen
mkdir -p classes gen aar-x
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || { res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); }
done
# aapt v1 knows neither the <id/> tag nor android:lStar, which Debian's framework-res lacks.
sed -i -e 's/<id \(name="[^"]*"\) *\/>/<item type="id" \1\/>/' -e 's/"android:lStar"/"android_lStar" format="float"/' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S $cap/res "${res[@]}" -A ../src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}") -J gen -F res.apk
