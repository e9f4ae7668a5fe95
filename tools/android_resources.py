#!/usr/bin/env python3
"""The build's Android step, run by Maven (exec-maven-plugin) before javac.

- Unpacks the AARs that maven-dependency-plugin copied to target/aars/main and target/aars/test: their
  classes.jar and libs/*.jar go into target/classes and target/test-classes, where javac and surefire find them.
- Merges the AARs' manifests into src/main/AndroidManifest.xml (target/AndroidManifest.xml): their
  permissions and the children of <application>, same-named components joined.
- Runs Debian's aapt over src/main/res and every AAR's res: R.java for the app and every library package
  (target/generated-sources/r) and the resource APK that Robolectric reads (target/resources.ap_).
- Writes Robolectric's com/android/tools/test_config.properties into target/test-classes.

Usage: android_resources.py <framework-res.apk>
"""
import os
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = 'http://schemas.android.com/apk/res/android'
NAME = '{%s}name' % ANDROID
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
APP_PACKAGE = 'com.zalmelix.thelahorelyceum'
OWN_R = {'androidx.cardview'}  # the project ships these R classes itself


def unpack(kind, classes_dir):
    """Unpacks each AAR of target/aars/<kind>; returns their folders."""
    src = os.path.join(TARGET, 'aars', kind)
    folders = []
    if not os.path.isdir(src):
        return folders
    for aar in sorted(os.listdir(src)):
        if not aar.endswith('.aar'):
            continue
        folder = os.path.join(TARGET, 'aars', kind + '-unpacked', aar[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, aar)) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.upper() != 'META-INF/MANIFEST.MF':
                            z.extract(entry, classes_dir)
        folders.append(folder)
    return folders


def merge_manifest(folders):
    """Writes target/AndroidManifest.xml; returns the library package names."""
    ET.register_namespace('android', ANDROID)
    ET.register_namespace('tools', 'http://schemas.android.com/tools')
    app = ET.parse(os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'))
    root = app.getroot()
    application = root.find('application')
    permissions = {p.get(NAME) for p in root.findall('uses-permission')}
    packages = []
    for folder in folders:
        path = os.path.join(folder, 'AndroidManifest.xml')
        if not os.path.isfile(path):
            continue
        with open(path, encoding='utf-8') as f:
            text = f.read().replace('${applicationId}', APP_PACKAGE)
        lib = ET.fromstring(text)
        packages.append(lib.get('package'))
        for p in lib.findall('uses-permission'):
            if p.get(NAME) not in permissions:
                permissions.add(p.get(NAME))
                root.insert(0, p)
        lib_application = lib.find('application')
        if lib_application is None:
            continue
        for child in lib_application:
            same = [c for c in application if c.tag == child.tag and c.get(NAME) == child.get(NAME)]
            if not same:
                application.append(child)
                continue
            for grandchild in child:  # e.g. ComponentDiscoveryService's meta-data, one set per library
                if not [g for g in same[0] if g.tag == grandchild.tag and g.get(NAME) == grandchild.get(NAME)]:
                    same[0].append(grandchild)
    app.write(os.path.join(TARGET, 'AndroidManifest.xml'), encoding='utf-8', xml_declaration=True)
    return packages


def main():
    framework = sys.argv[1]
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    folders = unpack('main', classes)
    unpack('test', test_classes)
    packages = merge_manifest(folders)
    extra = sorted({p for p in packages if p and p != APP_PACKAGE and p not in OWN_R})

    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if not os.path.isdir(assets):
        assets = os.path.join(TARGET, 'assets')
        os.makedirs(assets, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(TARGET, 'AndroidManifest.xml'), '-I', framework,
               '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for folder in folders:
        res = os.path.join(folder, 'res')
        if os.path.isdir(res):
            command += ['-S', res]
    command += ['-A', assets, '-J', r_dir, '--extra-packages', ':'.join(extra),
                '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % os.path.join(TARGET, 'AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
