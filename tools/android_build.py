#!/usr/bin/env python3
"""Does for Maven what the Android build would: unpacks the AAR dependencies that
maven-dependency-plugin listed, puts their classes on the class paths, runs Debian's aapt over the
app's resources and theirs to make R and the resource package, and writes the test_config.properties
that tells Robolectric where the manifest, resources and assets are.

Usage: android_build.py PROJECT_DIR FRAMEWORK_RES_APK
"""
import os
import re
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.tormetor.xedflixedu"


def aar_paths(listing):
    if not os.path.exists(listing):
        return []
    with open(listing) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack(aar, dest_dir):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest_dir)


def add_classes(jar, classes_dir):
    """Copies a jar's classes into classes_dir, so javac and surefire both see them."""
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("/") or name.startswith("META-INF/") and not name.startswith("META-INF/services/"):
                continue
            if name == "module-info.class":
                continue
            z.extract(name, classes_dir)


def expand(aar, target, classes_dir):
    # The group's last part keeps apart artifacts of one name, e.g. lifecycle and core runtime.
    group = os.path.basename(os.path.dirname(os.path.dirname(os.path.dirname(aar))))
    name = group + "-" + os.path.basename(aar)[:-len(".aar")]
    dest = os.path.join(target, "aar", name)
    if not os.path.isdir(dest):
        unpack(aar, dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            add_classes(jar, classes_dir)
    return dest


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def has_resources(aar_dir):
    r_txt = os.path.join(aar_dir, "R.txt")
    return os.path.exists(r_txt) and os.path.getsize(r_txt) > 0


def main():
    project, framework_res = sys.argv[1], sys.argv[2]
    target = os.path.join(project, "target")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)

    main_aars = aar_paths(os.path.join(target, "aars-main.txt"))
    test_only = [a for a in aar_paths(os.path.join(target, "aars-test.txt")) if a not in main_aars]

    res_dirs, packages = [], []
    for aar in main_aars:
        aar_dir = expand(aar, target, classes)
        if os.path.isdir(os.path.join(aar_dir, "res")):
            res_dirs.append(os.path.join(aar_dir, "res"))
        if has_resources(aar_dir):
            package = manifest_package(aar_dir)
            if package != APP_PACKAGE and package not in packages:
                packages.append(package)
    for aar in test_only:
        expand(aar, target, test_classes)

    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(project, "src", "main", "assets")
    if not os.path.isdir(assets):
        assets = os.path.join(target, "assets")
        os.makedirs(assets, exist_ok=True)
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    resource_apk = os.path.join(target, "resources.ap_")

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", manifest, "-I", framework_res, "-J", r_dir,
               "--custom-package", APP_PACKAGE, "-A", assets, "-F", resource_apk,
               "-S", os.path.join(project, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    if packages:
        command += ["--extra-packages", ":".join(packages)]
    subprocess.run(command, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % resource_apk)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
