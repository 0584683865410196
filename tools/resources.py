#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes on the
class path (target/classes), rewrites their res/ so that Debian's aapt (framework API 29) takes it, and runs aapt
once to make R (target/generated-sources/r) and the resource table Robolectric loads (target/resources.ap_)."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar-res')
CLASSES = os.path.join(TARGET, 'classes')
R_DIR = os.path.join(TARGET, 'generated-sources', 'r')
APK = os.path.join(TARGET, 'resources.ap_')
MANIFEST = 'src/main/AndroidManifest.xml'
APP_RES = 'src/main/res'
STUB_RES = 'stubs/res'  # resources of the stand-ins in stubs/, after the app's own
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Packages the code reads R from that no AAR brings.
EXTRA_R_PACKAGES = ['com.parse', 'com.art.colorparser', 'com.yarolegovich.lovelydialog']


def rewrite_values(text, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>\s*', '', text, flags=re.S)
    text = re.sub(r'<dimen\s+name="([^"]+)">\s*([0-9.]+%)\s*</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def drop_format(m):
        return re.sub(r'\s+format="[^"]*"', '', m.group(0))
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', drop_format, text)

    def dedupe(m):
        seen = set()

        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'\s*<attr\s+name="(android:[^"]+)"\s*/>', one, m.group(0))
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe, text, flags=re.S)
    return text


def rewrite_res(res_dir):
    for d in glob.glob(os.path.join(res_dir, '*-v3?*')):
        shutil.rmtree(d)
    macros = {}
    for f in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        for name, body in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', open(f, encoding='utf-8').read(), re.S):
            macros[name] = body.strip()
    for f in glob.glob(os.path.join(res_dir, '*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = text
        if macros:
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            new = rewrite_values(new, macros)
        if os.path.basename(os.path.dirname(f)).startswith('layout'):
            new = new.replace('="@id/', '="@+id/')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def unpack(aar):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(UNPACKED, name)
    stamp = os.path.join(out, '.stamp')
    if os.path.exists(stamp) and os.path.exists(os.path.join(CLASSES, '.aars-' + name)) \
            and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return out
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    os.makedirs(CLASSES, exist_ok=True)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if member.endswith('.class') and not member.startswith('META-INF/'):
                        z.extract(member, CLASSES)
    if os.path.isdir(os.path.join(out, 'res')):
        rewrite_res(os.path.join(out, 'res'))
    open(stamp, 'w').close()
    open(os.path.join(CLASSES, '.aars-' + name), 'w').close()
    return out


def newest(paths):
    t = 0
    for p in paths:
        for root, _, files in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in files:
                t = max(t, os.path.getmtime(os.path.join(root, f)))
    return t


def main():
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        out = unpack(aar)
        m = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            res_dirs.append(os.path.join(out, 'res'))
    packages += [p for p in EXTRA_R_PACKAGES if p not in packages]
    inputs = [MANIFEST, APP_RES, STUB_RES, AARS, 'tools/resources.py']
    if os.path.exists(APK) and os.path.isdir(R_DIR) and os.path.getmtime(APK) >= newest([p for p in inputs if os.path.exists(p)]):
        return 0
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', APP_RES, '-S', STUB_RES]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', R_DIR, '-F', APK]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    return subprocess.call(cmd)


if __name__ == '__main__':
    sys.exit(main())
