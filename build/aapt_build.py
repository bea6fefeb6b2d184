#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources), run from the project folder.

1. Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and target/test-aars
   (classes into target/test-classes).
2. Copies each AAR's res/ and rewrites what Debian's aapt v1 cannot read, or what the API 29 framework
   it links against lacks.
3. Pins the app's ids to the values of src/main/java/.../R.java (public.xml), links everything with aapt
   into target/app.ap_ (resources, manifest, assets) for Robolectric.
4. Writes each library's R class, with its symbols at the values aapt gave them, to
   target/generated-sources/r. The app's own R is R.java.
"""
import glob, os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = "src/main/java/com/zalmefen/passguardpro/R.java"
T = "target"
# Framework attrs newer than the API 29 framework aapt links against, which the libraries' styleables
# name; their ids are fixed by the platform (android.R.attr).
NEWER_FRAMEWORK_ATTRS = {"lStar": 0x01010647}


def unpack(aar, dest, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") and n != "module-info.class"])


def framework_names():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:(\w+/\w+):", out))


def rewrite_res(src, dst, framework):
    """Copies a library's res folder in the form aapt v1 and the API 29 framework accept."""
    missing = lambda name: ("attr/" + name) not in framework
    macros = {}
    for values in glob.glob(os.path.join(src, "values*", "*.xml")):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    for folder in os.listdir(src):
        api = re.search(r"-v(\d+)", folder)
        if api and int(api.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", open(path, encoding="utf-8").read())
            for _ in range(3):
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<attr (?:format="[^"]*" )?name="(android:\w+)"(?: format="[^"]*")?', r'<attr name="\1"', text)
                text = re.sub(r'\s*<attr name="android:(\w+)"[^>]*/>',
                              lambda m: "" if missing(m.group(1)) else m.group(0), text)
                text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: "" if missing(m.group(1)) else m.group(0), text)

                def dedupe(m):
                    seen = set()

                    def once(a):
                        if a.group(1) in seen:
                            return ""
                        seen.add(a.group(1))
                        return a.group(0)
                    return re.sub(r'\s*<attr name="([^"]+)"[^>]*/>', once, m.group(0))
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if missing(m.group(1)) else m.group(0), text)
            open(out, "w", encoding="utf-8").write(text)


def app_symbols():
    """(type, name, value) of R.java; style names get their dots back."""
    out, kind = [], None
    for line in open(APP_R, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            out.append((kind, name, int(m.group(2))))
    return out


def write_public(dest):
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    rows = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, name, value in app_symbols():
        if kind == "id":
            rows.append(f'    <item type="id" name="{name}"/>')
        rows.append(f'    <public type="{kind}" name="{name}" id="0x{value:08x}"/>')
    rows.append("</resources>")
    open(os.path.join(dest, "values", "public.xml"), "w").write("\n".join(rows) + "\n")


def read_symbols(path):
    ints, arrays = {}, {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        if parts[0] == "int[]":
            arrays[parts[2]] = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", parts[3])]
        else:
            ints[(parts[1], parts[2])] = int(parts[3].strip(), 16 if parts[3].strip().startswith("0x") else 10)
    return ints, arrays


def library_r(aar_dirs, app_ints, app_arrays):
    packages = {}
    for d in aar_dirs:
        rtxt, manifest = os.path.join(d, "R.txt"), os.path.join(d, "AndroidManifest.xml")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt) or not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        ints, arrays = read_symbols(rtxt)
        types = packages.setdefault(package, {})
        for (kind, name), value in ints.items():
            if kind != "styleable" and (kind, name) in app_ints:
                types.setdefault(kind, {})[name] = str(app_ints[(kind, name)])
        members = {}
        for kind, name in ints:
            if kind == "styleable":
                owner = max((s for s in arrays if name.startswith(s + "_")), key=len, default=None)
                members.setdefault(owner, []).append(name)
        for styleable in arrays:
            attrs = []
            for name in members.get(styleable, []):
                attr = name[len(styleable) + 1:]
                if ("styleable", name) in app_ints:
                    attrs.append((app_arrays[styleable][app_ints[("styleable", name)]], attr))
                elif attr[len("android_"):] in NEWER_FRAMEWORK_ATTRS:
                    attrs.append((NEWER_FRAMEWORK_ATTRS[attr[len("android_"):]], attr))
            attrs.sort()
            fields = types.setdefault("styleable", {})
            fields[styleable] = "{ " + ", ".join(f"0x{v:08x}" for v, _ in attrs) + " }"
            for i, (_, attr) in enumerate(attrs):
                fields[styleable + "_" + attr] = str(i)
    for package, types in packages.items():
        folder = os.path.join(T, "generated-sources", "r", *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = [f"package {package};", "", "public final class R {"]
        for kind, fields in sorted(types.items()):
            body.append(f"    public static final class {kind} {{")
            for name, value in sorted(fields.items()):
                java = "int[]" if value.startswith("{") else "int"
                body.append(f"        public static {java} {name} = {value};")
            body.append("    }")
        body.append("}")
        open(os.path.join(folder, "R.java"), "w").write("\n".join(body) + "\n")


def main():
    framework = framework_names()
    aar_dirs = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        dest = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        unpack(aar, dest, os.path.join(T, "classes"))
        if os.path.isdir(os.path.join(dest, "res")):
            rewrite_res(os.path.join(dest, "res"), os.path.join(dest, "res-aapt"), framework)
        aar_dirs.append(dest)
    for aar in glob.glob(os.path.join(T, "test-aars", "*.aar")):
        dest = os.path.join(T, "test-aar", os.path.basename(aar)[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        unpack(aar, dest, os.path.join(T, "test-classes"))
    public = os.path.join(T, "public-res")
    write_public(public)
    scratch = os.path.join(T, "aapt-r")
    os.makedirs(scratch, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-S", "src/main/res", "-S", public]
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, "res-aapt")):
            command += ["-S", os.path.join(d, "res-aapt")]
    command += ["-A", "src/main/assets", "-I", FRAMEWORK, "-J", scratch, "--output-text-symbols", T,
                "-F", os.path.join(T, "app.ap_")]
    subprocess.run(command, check=True)
    app_ints, app_arrays = read_symbols(os.path.join(T, "R.txt"))
    library_r(aar_dirs, app_ints, app_arrays)


main()
