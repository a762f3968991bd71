# Run by Maven (generate-sources) in the project dir, with the excluded source files as arguments.
# AAR classes -> target/(test-)classes; AAR resources + src/main/res -> aapt -> target/app.ap_
# (Robolectric's resource APK) + R classes; the Kotlin sources, less the excluded ones -> target/kt-src.
set -e
mkdir -p target/kt-src
printf '%s\n' "$@" | sed 's#^src/main/java/##' > target/kt-excluded.txt
rsync -a --delete --delete-excluded --exclude-from=target/kt-excluded.txt src/main/java/ target/kt-src/
cd target && rm -rf gen classes/com/obbelia test-classes/com/obbelia && mkdir -p classes test-classes gen
# The AARs are unpacked again only when one changed.
if [ ! -f aars.stamp ] || [ -n "$(find aars test-aars -name '*.aar' -newer aars.stamp)" ]; then
  rm -rf res && mkdir res
  for a in aars/*.aar test-aars/*.aar; do
    case $a in test-*) out=test-classes;; *) out=classes;; esac
    unzip -p $a classes.jar > c.jar 2>/dev/null && unzip -qo c.jar -d $out || true
    case $a in aars/*) unzip -qo $a 'res/*' R.txt AndroidManifest.xml -d res/$(basename $a .aar) 2>/dev/null || true;; esac
  done
  # Debian's aapt (v1, Android 10 framework) can't read <id name=.../> nor android:lStar (API 31), and
  # its framework lacks the API 31+ resources that the -v31 and later folders refer to.
  rm -rf res/*/res/*-v3[1-9]
  find res -path '*/values*' -name '*.xml' | xargs sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d'
  touch aars.stamp
fi
pkgs=$(for d in res/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets \
  $(for d in res/*/res; do [ -d $d ] && printf -- '-S %s ' $d; done) --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to the app attr lStar.
sed -i 's/^\( *public static final int ColorStateListItem\)_lStar\( = [0-9]*;\)/&\n\1_android_lStar\2/' $(find gen -name R.java)
javac -nowarn -d classes $(find gen -name R.java)
