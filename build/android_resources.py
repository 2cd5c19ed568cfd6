#!/usr/bin/env python3
"""Puts the unpacked AARs' classes on the class path and links all resources with Debian's aapt (v1).

Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR into target/aars/.
Writes target/classes (library classes), target/generated-sources/r (R.java with final ids),
target/app.ap_ (the resource package Robolectric reads) and com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
framework = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
classes = os.path.join(target, 'classes')
os.makedirs(classes, exist_ok=True)


def fix_values(text):
    """aapt v1 rejects some library resources that newer tools accept."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)

    def dedupe(match):
        seen = set()

        def once(attr):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return attr.group(0)
        return re.sub(r'<attr [^>]*?/>', once, match.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


res_dirs, packages, assets = [], [], os.path.join(target, 'aar-assets')
for file in sorted(os.listdir(os.path.join(target, 'aars'))):
    name = file[:-len('.aar')]
    aar = os.path.join(target, 'aar', name)
    with zipfile.ZipFile(os.path.join(target, 'aars', file)) as z:
        z.extractall(aar)
    for jar in [os.path.join(aar, 'classes.jar')] + [os.path.join(aar, 'libs', j) for j in
                                                      (os.listdir(os.path.join(aar, 'libs')) if os.path.isdir(os.path.join(aar, 'libs')) else [])]:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class') or not entry.endswith('/') and not entry.startswith('META-INF/'):
                        z.extract(entry, classes)
    if os.path.isdir(os.path.join(aar, 'assets')):
        shutil.copytree(os.path.join(aar, 'assets'), assets, dirs_exist_ok=True)
    res = os.path.join(aar, 'res')
    if not os.path.isdir(res) or not any(os.scandir(res)):
        continue
    fixed = os.path.join(target, 'aar-res', name)
    shutil.rmtree(fixed, ignore_errors=True)
    shutil.copytree(res, fixed)
    for folder, _, files in os.walk(fixed):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            text = fix_values(text) if os.path.basename(folder).startswith('values') else text
            if os.path.basename(folder).startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(path, 'w', encoding='utf-8').write(text)
    package = re.search(r'package="([^"]+)"', open(os.path.join(aar, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
    res_dirs.append(fixed)
    packages.append(package)

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, 'app.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-S', os.path.join(base, 'src/main/res')]
for r in res_dirs:
    cmd += ['-S', r]
if os.path.isdir(assets):
    cmd += ['-A', assets]
cmd += ['-I', framework, '-J', gen, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.brinotor.app_apartment2_android\n'
            % (apk, manifest))
