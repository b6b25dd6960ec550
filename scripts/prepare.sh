#!/usr/bin/env bash
# Gets this machine ready for `mvn`: Debian's aapt and framework resources, a Maven build extension
# that puts AAR dependencies on the class path (as their classes.jar), and the packaged resources
# (app + libraries) that Robolectric reads, with the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="$HOME/.m2/repository"
fw=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# 1. The build extension: an ArtifactHandler for type "aar" whose file is the .jar beside it.
ext="$repo/local/build/aar-handler/1.0"
if [ ! -f "$ext/aar-handler-1.0.jar" ]; then
  tmp=$(mktemp -d); mkdir -p "$tmp/META-INF/plexus" "$ext"
  cat > "$tmp/META-INF/plexus/components.xml" <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role>
  <role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  (cd "$tmp" && jar cf "$ext/aar-handler-1.0.jar" META-INF)
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-handler</artifactId><version>1.0</version></project>\n' > "$ext/aar-handler-1.0.pom"
  rm -rf "$tmp"
fi

# 2. Fetch each AAR that Maven can't find as a jar and put its classes.jar beside it.
for round in 1 2 3; do
  missing=$(mvn -B dependency:resolve 2>&1 | grep 'Could not resolve dependencies' | sed 's/.*for project [^ ]*//' \
    | grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:(aar|jar):[0-9][A-Za-z0-9._-]*' | sort -u || true)
  [ -n "$missing" ] || break
  tmp=$(mktemp -d)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><dependencies>'
    for m in $missing; do IFS=: read -r g a t v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$tmp/pom.xml"
  mvn -q -B -f "$tmp/pom.xml" dependency:resolve >/dev/null
  for m in $missing; do IFS=: read -r g a t v <<<"$m"
    d="$repo/${g//.//}/$a/$v"
    unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar"
    rm -f "$d/$a-$v.jar.lastUpdated"
    echo "$a-$v.jar>central=" >> "$d/_remote.repositories"
  done
  rm -rf "$tmp"
done

# 3. Resources: the app's and every AAR's, packaged by aapt with the libraries' R classes.
out=target/aar-res; rm -rf "$out" target/generated-sources/r; mkdir -p "$out"
mvn -q -B dependency:list -DoutputAbsoluteArtifactFilename=true -DoutputFile="$out/deps.txt" >/dev/null
args=(); pkgs=()
for jar in $(grep -oE '/[^ ]+\.jar' "$out/deps.txt"); do
  aar="${jar%.jar}.aar"; [ -f "$aar" ] || continue
  name=$(basename "${jar%.jar}"); mkdir -p "$out/$name"
  (cd "$out/$name" && unzip -q -o "$aar" 'res/*' AndroidManifest.xml 2>/dev/null || true)
  pkg=$(grep -oE 'package="[^"]+"' "$out/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$out/$name/res" ]; then
    # Debian's aapt is older than these libraries: old id syntax, and no API 31 attributes.
    find "$out/$name/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    args+=(-S "$out/$name/res")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$fw" -F target/app-resources.apk -J "$out"
# This aapt writes one R.java for the app's package alone, so each library gets its copy of it
# under its own package; the app keeps its given R.java.
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p "target/generated-sources/r/${pkg//.//}"
  sed "s/^package com\.example;/package $pkg;/" "$out/R.java" > "target/generated-sources/r/${pkg//.//}/R.java"
done
