#!/bin/bash
# What the Android build does before compiling, here without the Android SDK.
# $1: the AAR dependencies; $2: the class path of the data binding compiler.
set -e
T=$PWD/target A=$PWD/target/aars GEN=$PWD/target/generated-sources/android
mkdir -p $T/classes $A $GEN
for aar in $1; do
  d=$A/$(basename $aar .aar)
  rm -rf $d && unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  if [ -d $d/res ]; then
    res="$res -S $d/res"
    # aapt v1 knows neither <id name=…/> nor android:lStar (API 31)
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
  fi
done
java -cp "$2" build/DataBinding.java com.rensania.callclient $PWD/src/main/res $T/databinding $GEN $A
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/databinding/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ --extra-packages ${pkgs#:}
