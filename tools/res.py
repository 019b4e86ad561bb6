# Unpacks the AARs Maven resolved and links all resources with Debian's aapt (v1). Argument: the build dir.
import io, os, re, shutil, subprocess, sys, zipfile

out = sys.argv[1]
classes, work = os.path.join(out, 'classes'), os.path.join(out, 'aar')
gen, apk = os.path.join(out, 'generated-sources', 'r'), os.path.join(out, 'resources.ap_')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen)


def values(text):
    # aapt v1 rejects these newer forms
    text = re.sub(r'<id\b([^>]*)/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)

    def dedupe(m):
        seen = set()
        def one(a):
            name = re.search(r'name="([^"]*)"', a.group(1)).group(1)
            keep = name not in seen
            seen.add(name)
            return a.group(0) if keep else ''
        return re.sub(r'<attr\b([^>]*?)(?:/>|>.*?</attr>)', one, m.group(0), flags=re.S)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


packages, resdirs = [], []
for n, path in enumerate(p for p in open(os.path.join(out, 'aars.txt')).read().strip().split(os.pathsep) if p):
    with zipfile.ZipFile(path) as z:
        names = z.namelist()
        for jar in [e for e in names if e == 'classes.jar' or re.fullmatch(r'libs/[^/]*\.jar', e)]:
            zipfile.ZipFile(io.BytesIO(z.read(jar))).extractall(classes)
        res = [e for e in names if re.fullmatch(r'res/[^/]+/[^/]+', e) and int((re.findall(r'-v(\d+)/', e) or [0])[0]) < 30]
        if not res:
            continue
        if 'R.txt' in names and z.read('R.txt').strip():
            packages.append(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode())
        d = os.path.join(work, 'res', str(n))
        resdirs.append(os.path.join(d, 'res'))
        for e in res:
            z.extract(e, d)

macros = {}
for r in resdirs:
    for dirpath, _, files in os.walk(r):
        for f in files:
            if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', open(os.path.join(dirpath, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()
for k in macros:
    while macros[k].startswith('@macro/'):
        macros[k] = macros[macros[k][7:]]
for r in resdirs:
    for dirpath, _, files in os.walk(r):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', text)
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
            new = values(new) if os.path.basename(dirpath).startswith('values') else new.replace('"@id/', '"@+id/')
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)

# a tiny "android" package holding the API 31 attr lStar at its real id (framework-res.apk is API 29)
lstar = os.path.join(work, 'lstar')
os.makedirs(os.path.join(lstar, 'res', 'values'))
open(os.path.join(lstar, 'AndroidManifest.xml'), 'w').write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
open(os.path.join(lstar, 'res', 'values', 'values.xml'), 'w').write(
    '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>\n')
subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(lstar, 'AndroidManifest.xml'), '-S', os.path.join(lstar, 'res'),
                '-F', os.path.join(lstar, 'lstar.apk')], check=True)

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
       '-I', FRAMEWORK, '-I', os.path.join(lstar, 'lstar.apk'), '-J', gen, '-F', apk]
for r in ['src/main/res'] + resdirs:
    if os.path.isdir(r):
        cmd += ['-S', r]
run = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)  # the second "android" package makes aapt warn once per type
sys.stderr.write(''.join(l for l in run.stderr.splitlines(True) if 'ResourceType' not in l))
if run.returncode:
    sys.exit(run.returncode)

# each library's R: empty subclasses of the app's R classes, whose static fields the JVM finds by inheritance
main = next(os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f == 'R.java')
text = open(main, encoding='utf-8').read().replace('public static final class', 'public static class')
open(main, 'w', encoding='utf-8').write(text)
app = re.search(r'^package ([\w.]+);', text, re.M).group(1)
body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (c, app, c) for c in re.findall(r'public static class (\w+)', text))
for pkg in set(packages):
    os.makedirs(os.path.join(gen, *pkg.split('.')), exist_ok=True)
    open(os.path.join(gen, *pkg.split('.'), 'R.java'), 'w').write('package %s;\npublic final class R {\n%s}\n' % (pkg, body))

cfg = os.path.join(out, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
            % (os.path.abspath('src/main/AndroidManifest.xml'), os.path.abspath(apk), app))
