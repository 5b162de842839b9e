#!/bin/bash
# Run by the pom: fetches android-libs.txt (group:artifact[,…]:version[:jar][:test]) without their unresolvable
# poms, unpacks the classes into target/classes or test-classes, and makes R with aapt.
set -e
[ -f target/res.apk ] && exit 0
mkdir -p target/r target/aar target/classes target/test-classes
libs=$(while IFS=: read -r g as v t s; do for a in ${as//,/ }; do echo "$g:$a:$v:${t:-aar}:$s"; done; done < android-libs.txt)
deps=$(while IFS=: read -r g a v t s; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done <<< "$libs")
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > target/libs.xml
mvn -q -f target/libs.xml dependency:copy-dependencies -DoutputDirectory="$PWD/target/libs"
res=(); pkgs=()
while IFS=: read -r g a v t s; do
  out=target/classes; [ "$s" = test ] && out=target/test-classes
  if [ $t = jar ]; then unzip -qo "target/libs/$a-$v.jar" -d $out; continue; fi
  d=target/aar/$g.$a; unzip -qo "target/libs/$a-$v.aar" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done <<< "$libs"
# aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J target/r -F target/res.apk.tmp --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d target/classes $(find target/r -name R.java)
mv target/res.apk.tmp target/res.apk
