#!/usr/bin/env bash
# Starts the Eclipse workbench with this plug-in on $DISPLAY, opening RuntimeEditor on the runtime
# given by RUNTIME_NAME, RUNTIME_HOST, RUNTIME_PORT, RUNTIME_USER and RUNTIME_PASSWORD (by default
# the engine stand-in on port 1099 of this machine), with the user's rights in RIGHTS (Action
# names, comma separated; all of them when RIGHTS is unset).
# It builds the bundle, takes the Eclipse bundles from Maven Central and lays out the Equinox
# configuration under target/workbench.
set -euo pipefail
cd "$(dirname "$0")"

mvn -q -B package -DskipTests dependency:copy-dependencies -DincludeScope=runtime \
	-Dmdep.prependGroupId=true -DoutputDirectory=target/bundles

wb=$PWD/target/workbench
rm -rf "$wb"
mkdir -p "$wb/plugins" "$wb/configuration"
bundles=()
for jar in "$PWD"/target/bundles/*.jar "$PWD"/target/com.zenriza.ui.runtime.editor-1.0.0.jar; do
	name=$(basename "$jar" .jar)
	case "$name" in
	*batik-shared-resources* | *osgi.annotation* | *animal-sniffer* | org.eclipse.platform.org.eclipse.osgi-*)
		continue ;;
	esac
	unzip -p "$jar" META-INF/MANIFEST.MF > "$wb/manifest"
	if ! grep -q '^Bundle-SymbolicName' "$wb/manifest"; then
		# A plain jar: wrapped as a bundle that exports all its packages.
		artifact=${name%-*}
		artifact=${artifact##*.}
		version=${name##*-}
		case "$artifact" in
		batik-*) symbolic=org.apache.batik.${artifact#batik-} ;;
		*) symbolic=$artifact ;;
		esac
		packages=$(unzip -Z1 "$jar" | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . |
			sed "s/\$/;version=\"$version\"/" | paste -sd, -)
		{
			echo "Bundle-ManifestVersion: 2"
			echo "Bundle-SymbolicName: $symbolic"
			echo "Bundle-Version: $version"
			echo "Export-Package: $packages" | fold -w 68 | sed '2,$s/^/ /'
			echo "DynamicImport-Package: *"
		} > "$wb/manifest"
		cp "$jar" "$wb/plugins/$name.jar"
		jar ufm "$wb/plugins/$name.jar" "$wb/manifest" 2> /dev/null
		jar="$wb/plugins/$name.jar"
	fi
	case "$name" in
	*felix.scr*) bundles+=("reference\\:file\\:$jar@2\\:start") ;;
	*) bundles+=("reference\\:file\\:$jar") ;;
	esac
done
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
} > "$wb/configuration/config.ini"

exec java -Dcom.torrimex.app.authorization.rights="${RIGHTS-RUNTIME_SESSION_THREAD_ACCESS,RUNTIME_HOST_ACCESS,RUNTIME_PURGE_SCHEDULE_ACCESS,RUNTIME_PURGE_SCHEDULE_CREATE,RUNTIME_PURGE_SCHEDULE_UPDATE,RUNTIME_PURGE_SCHEDULE_DELETE,RUNTIME_COMMAND_EXECUTE,RUNTIME_FOLDER_TEST,RUNTIME_SERVER_TEST}" \
	-Druntime.name="${RUNTIME_NAME:-Runtime}" -Druntime.host="${RUNTIME_HOST:-localhost}" \
	-Druntime.port="${RUNTIME_PORT:-1099}" -Druntime.user="${RUNTIME_USER:-}" -Druntime.password="${RUNTIME_PASSWORD:-}" \
	-jar "$PWD"/target/bundles/org.eclipse.platform.org.eclipse.osgi-*.jar \
	-configuration "$wb/configuration" -data "$wb/data" \
	-application com.zenriza.ui.runtime.editor.application -consoleLog -clean
