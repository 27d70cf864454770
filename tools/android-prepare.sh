#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every resolved AAR to target/aar/{main,test}/.
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test-only)
#  2. aapt v1: app res + every AAR's res -> R.java for the app and every library package,
#     and target/resources.ap_ (binary resources for Robolectric)
#  3. target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
T=$(cd "$1" && pwd)            # target dir
B=$(cd "$T/.." && pwd)         # project basedir
# R's package differs from the application id (com.jetstream) in the manifest
APP_PKG=com.elvarex.cloudstream3
EXP=$T/aar/exploded
rm -rf "$EXP" "$T/generated-sources/r"
mkdir -p "$EXP" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# aapt v1 does not know some aapt2-only syntax found in current AARs; rewrite our exploded copy:
#   <macro name="m">v</macro> + @macro/m  -> inlined v      (material >= 1.6)
#   <id name="x"/>                        -> <item type="id" name="x"/>   (androidx 2025+)
#   <attr name="android:x" format="..."/> -> format dropped (constraintlayout)
#   "@id/x" in layouts etc.               -> "@+id/x" (forward references)
#   <dimen name="d">30%</dimen>           -> <item name="d" type="dimen">30%</item>
fix_res() {
  perl -e '
    my $res = shift; my %m;
    for my $f (glob("$res/values*/*.xml")) {
      open my $h, "<", $f or next; local $/; my $s = <$h>; close $h;
      while ($s =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $m{$1} = $2; }
    }
    for my $f (glob("$res/*/*.xml")) {
      open my $h, "<", $f or next; local $/; my $s = <$h>; close $h; my $o = $s;
      if (%m) {
        $s =~ s{<macro\s+name="[^"]+"\s*>.*?</macro>\s*}{}sg;
        $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
      }
      # aapt v1 wants @+id for an id first used before its definition (aapt2 does not)
      $s =~ s{"\@id/}{"\@+id/}g unless $f =~ m{/values[^/]*/[^/]+$};
      if ($f =~ m{/values[^/]*/[^/]+$}) {
        $s =~ s{<id(\s+name="[^"]+")\s*/>}{<item type="id"$1/>}g;
        $s =~ s{<id(\s+name="[^"]+")\s*>\s*</id>}{<item type="id"$1/>}g;
        $s =~ s{<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
        $s =~ s{<attr\b([^>]*)>}{ my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>" }ge;
      }
      if ($s ne $o) { open my $w, ">", $f or die "$f: $!"; print $w $s; close $w; }
    }' "$1"
}

res_args=(); lib_r=(); jars=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$EXP/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -d "$dest"; jars+=("$j"); }
    done
    if [ -d "$d/res" ]; then fix_res "$d/res"; res_args+=(-S "$d/res"); fi
    # a library needs its own R class (its classes read R.<type>.<name> fields) if its R.txt is non-empty
    if [ -s "$d/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      lib_r+=("$pkg=$d/R.txt")
    fi
  done
done

# all AAR classes share one directory: say so if two AARs ship the same file
dups=$(for j in "${jars[@]}"; do unzip -Z1 "$j" | grep -v -e '/$' -e '^META-INF/MANIFEST.MF$'; done | sort | uniq -d | head -5)
[ -z "$dups" ] || echo "android-prepare: WARNING: files in more than one AAR (last one wins): $dups" >&2

# framework table: resources.arsc + AndroidManifest.xml of android-all 14 (API 34), zipped.
# (Debian's framework-res.apk is API 29: it lacks android:lStar, which androidx.core's
# ColorStateListItem styleable declares, so aapt refuses it.)
FW=$T/framework-res/android-34-res.zip
[ -f "$FW" ] || (cd "$T/framework-res" && jar --create --no-manifest --file "$FW" -0 resources.arsc AndroidManifest.xml)

rm -rf "$T/r-txt" "$T/resources.ap_"; mkdir -p "$T/r-txt"
set +o pipefail
aapt package -f -m --auto-add-overlay --custom-package "$APP_PKG" \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$B/src/main/res" "${res_args[@]}" \
  -A "$B/src/main/assets" \
  -J "$T/generated-sources/r" --output-text-symbols "$T/r-txt" \
  -F "$T/resources.ap_" 2>&1 | { grep -v 'has no default translation' >&2 || true; }
rc=${PIPESTATUS[0]}; set -o pipefail
[ "$rc" = 0 ] && [ -s "$T/resources.ap_" ] || { echo "aapt failed ($rc)" >&2; exit 1; }

# Library R classes: only the symbols in each library's R.txt, with the final ids from the
# merged table (what AGP does). aapt --extra-packages would put the whole table (~3 MB of
# Java) into every package: 113 MB of R.java for this project.
printf '%s\n' "${lib_r[@]}" | perl -e '
  my ($full, $out, $app) = @ARGV; my (%val, %lib);
  open my $f, "<", $full or die; while (<$f>) { $val{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ } close $f;
  while (my $e = <STDIN>) { chomp $e; my ($pkg, $rtxt) = split /=/, $e, 2; next if !$pkg || $pkg eq $app || $pkg eq "coil3.core";  # coil3/core/R.java is committed
    open my $l, "<", $rtxt or die; while (<$l>) { next unless /^(int(?:\[\])?) (\w+) (\w+) (.*)$/;
      my ($jt, $t, $n, $v) = ($1, $2, $3, $4); ($jt, $v) = @{$val{"$t $n"}} if $val{"$t $n"};
      $lib{$pkg}{$t}{$n} = [$jt, $v]; } close $l; }
  for my $pkg (keys %lib) { my $dir = "$out/" . ($pkg =~ s{\.}{/}gr); system("mkdir", "-p", $dir);
    open my $w, ">", "$dir/R.java" or die; print $w "package $pkg;\n\npublic final class R {\n";
    for my $t (sort keys %{$lib{$pkg}}) { print $w "  public static final class $t {\n";
      for my $n (sort keys %{$lib{$pkg}{$t}}) { my ($jt, $v) = @{$lib{$pkg}{$t}{$n}};
        print $w "    public static final $jt $n = $v;\n"; }
      print $w "  }\n"; }
    print $w "}\n"; close $w; }
  print STDERR scalar(keys %lib), " library R classes\n";' "$T/r-txt/R.txt" "$T/generated-sources/r" "$APP_PKG"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: $(ls "$T"/aar/main/*.aar | wc -l) main + $(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) test AARs"
