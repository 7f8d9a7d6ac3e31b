"""Android steps that Maven has no plugin for, run by pom.xml in generate-sources.

Installs the npm packages when missing, unpacks every AAR that maven-dependency-plugin copied (their classes
go to the class path), runs Debian's aapt for the R classes and the resource APK, and writes the file that
tells Robolectric where the manifest and resources are. Usage: python3 build/android.py <build directory>
"""
import glob, os, re, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
framework = "/usr/share/android-framework-res/framework-res.apk"

if not os.path.isdir(os.path.join(root, "node_modules", "@react-native-clipboard", "clipboard")):
    subprocess.run(["npm", "ci", "--legacy-peer-deps", "--no-audit", "--no-fund"], cwd=root, check=True)

res_dirs, packages = [], []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    out = os.path.join(target, classes)
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*", "*.aar"))):
        folder = aar[:-len(".aar")]
        if not os.path.isdir(folder):
            zipfile.ZipFile(aar).extractall(folder)
            for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(out, [n for n in z.namelist() if not n.startswith("META-INF/")])
        r_txt = os.path.join(folder, "R.txt")
        if scope == "main" and os.path.isdir(os.path.join(folder, "res")):
            res_dirs.append(os.path.join(folder, "res"))
        if scope == "main" and os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'\bpackage="([^"]+)"', f.read()).group(1))

manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
res = os.path.join(root, "src", "main", "res")
apk = os.path.join(target, "resources.ap_")
inputs = [os.path.join(root, "pom.xml"), manifest] + [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs]
if not os.path.exists(apk) or os.path.getmtime(apk) < max(os.path.getmtime(p) for p in inputs):
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", res]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-I", framework, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=co.alrorex.jiafen\n" % (manifest, apk))
