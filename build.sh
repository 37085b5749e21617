set -e
p="aapt aidl android-framework-res unzip"
dpkg -s $p >/dev/null 2>&1 || { apt-get update -qq && apt-get install -yqq $p; }
cd target/dependency
for a in *.aar; do
  unzip -qo $a -d ${a%.aar}
  unzip -qo ${a%.aar}/classes.jar -d ../classes
done
sed -i 's/<id /<item type="id" /' */res/values*/*.xml
m=../../src/main
mkdir -p ../gen
aapt package -fm --auto-add-overlay -M $m/AndroidManifest.xml -S $m/res $(printf ' -S %s' */res) \
  -I /usr/share/android-framework-res/framework-res.apk -J ../gen -F ../resources.ap_ \
  --extra-packages $(sed -n 's/.*package="\([^"]*\).*/\1/p' */AndroidManifest.xml | paste -sd:)
aidl --lang=java -I$m/aidl -o../gen $(find $m/aidl -name '*.aidl')
