#!/usr/bin/env python3
"""Resource build step, run by Maven in generate-sources.

1. Unpacks each AAR that copy-dependencies put in target/aars: its classes.jar and libs/*.jar go into
   target/classes (kotlin_module files kept), its res/ into a rewritten copy that Debian's aapt v1 reads.
2. Compiles the app's res and manifest with the libraries' res into target/resources.ap_ and writes the
   libraries' R classes into target/generated-sources/aapt. The app's own R.java is the given one.
3. Writes the Robolectric test config that points at the manifest and the resources apk.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.jalnono.networkmonitor.android"

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aar_dir = os.path.join(target, "aars")
classes = os.path.join(target, "classes")
lib_res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "aapt")


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name == "META-INF/MANIFEST.MF":
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def unpack_aars():
    """Returns [(package, rewritten res dir)] for the AARs that have resources."""
    libs = []
    macros = {}
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-4]
        res_out = os.path.join(lib_res_root, name)
        with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(io.BytesIO(z.read(entry)))
            shutil.rmtree(res_out, ignore_errors=True)
            for entry in z.namelist():
                if not entry.startswith("res/") or entry.endswith("/"):
                    continue
                folder = entry.split("/")[1]
                if api_level(folder) >= 31:
                    continue
                out = os.path.join(res_out, entry[4:])
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(z.read(entry))
        if os.path.isdir(res_out):
            libs.append((package, res_out))
            for root, _, files in os.walk(res_out):
                for fn in files:
                    if fn.endswith(".xml") and os.path.basename(root).startswith("values"):
                        text = open(os.path.join(root, fn), encoding="utf-8").read()
                        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                            macros[m.group(1)] = m.group(2)
    return libs, macros


def rewrite(libs, macros):
    """Rewrites the aapt2-only forms into what aapt v1 reads; returns the ids that layouts refer to."""
    ids = set()
    for _, res_dir in libs:
        for root, _, files in os.walk(res_dir):
            for fn in files:
                if not fn.endswith(".xml"):
                    continue
                path = os.path.join(root, fn)
                text = open(path, encoding="utf-8").read()
                orig = text
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", text)
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
                text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item name="\1" type="dimen">\2</item>', text)
                ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_]+)"', text))
                if text != orig:
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(text)
    return ids


def write_extra(ids):
    """The declared ids, and a tiny framework package with the API 31 attrs that Debian's framework lacks
    (lStar for core's colour lists, dataExtractionRules for the manifest), at android.R's ids."""
    extra = os.path.join(target, "aapt-extra")
    shutil.rmtree(extra, ignore_errors=True)
    os.makedirs(os.path.join(extra, "ids", "values"))
    with open(os.path.join(extra, "ids", "values", "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids))
                + "</resources>\n")
    fw = os.path.join(extra, "lstar")
    os.makedirs(os.path.join(fw, "res", "values"))
    with open(os.path.join(fw, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(fw, "res", "values", "attrs.xml"), "w") as f:
        f.write('<resources>\n<attr name="lStar" format="float"/>\n'
                '<public type="attr" name="lStar" id="0x01010647"/>\n'
                '<attr name="dataExtractionRules" format="reference"/>\n'
                '<public type="attr" name="dataExtractionRules" id="0x0101063e"/>\n</resources>\n')
    lstar_apk = os.path.join(fw, "lstar.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(fw, "AndroidManifest.xml"),
                    "-S", os.path.join(fw, "res"), "-I", FRAMEWORK_RES, "-F", lstar_apk], check=True)
    return os.path.join(extra, "ids"), lstar_apk


def main():
    os.makedirs(classes, exist_ok=True)
    libs, macros = unpack_aars()
    ids = rewrite(libs, macros)
    ids_dir, lstar_apk = write_extra(ids)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK_RES, "-I", lstar_apk,
           "-S", os.path.join(base, "src", "main", "res")]
    for _, res_dir in libs:
        cmd += ["-S", res_dir]
    cmd += ["-S", ids_dir,
            "--custom-package", APP_PACKAGE,
            "--extra-packages", ":".join(sorted({p for p, _ in libs})),
            "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    run = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    # aapt v1 warns at every use of the stub framework's attrs; the rest of what it says is shown.
    sys.stderr.write("".join(l + "\n" for l in run.stderr.splitlines()
                             if "ResourceType W" not in l and "#0101063e" not in l))
    if run.returncode:
        sys.exit(run.returncode)
    # The given src/main/java/.../R.java is the app's R; public.xml keeps aapt's ids equal to it.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
