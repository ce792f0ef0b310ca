#!/usr/bin/env bash
# Unpacks the AARs that Maven gathered into target/aars: their classes go on the class path
# (target/classes, test-only ones in target/test-classes), and Debian's aapt links their res with
# the app's and Capacitor's into the libraries' R sources and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/r $t/assets
mkdir -p $t/aar $t/r $t/assets $t/classes $t/test-classes
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
	dir=$t/aar/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	out=$t/classes
	[[ $dir == */monitor-* ]] && out=$t/test-classes
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qqo "$jar" -d $out
	done
	if [ -d "$dir/res" ]; then
		# aapt v1 reads neither <id name="x"/> nor android:lStar (API 31); a local float attr keeps
		# R.styleable.ColorStateListItem_android_lStar, which androidx.core reads.
		find "$dir/res" -name '*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
			-e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
		res+=(-S "$dir/res")
		packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	fi
done
cp -r $capacitor/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
	--extra-packages "$packages" -J $t/r -F $t/resources.ap_
# R.java of the app is the project's own, in src/main/java.
rm $t/r/com/tellanix/drop/R.java
