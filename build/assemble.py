#!/usr/bin/env python3
"""Assembles the Eclipse workbench that hosts the plug-in: <target>/workbench/eclipse, with every
runtime bundle in plugins/ as <Bundle-SymbolicName>_<Bundle-Version>.jar, the plug-in, the stubs
bundle (the stand-in debugger) and configuration/config.ini."""
import glob, os, shutil, subprocess, sys, tempfile, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
root = os.path.join(target, "workbench", "eclipse")
plugins = os.path.join(root, "plugins")
config = os.path.join(root, "configuration")
bnd = glob.glob(os.path.join(target, "tools", "biz.aQute.bnd*.jar"))[0]

# jars with no OSGi manifest (or a wrong one), wrapped with bnd: symbolic name and bnd instructions
WRAP = {
    "batik-css": ("org.apache.batik.css", ""),
    "batik-util": ("org.apache.batik.util", ""),
    "batik-i18n": ("org.apache.batik.i18n", ""),
    "batik-constants": ("org.apache.batik.constants", ""),
    "xmlgraphics-commons": ("org.apache.xmlgraphics", ""),
    "xml-apis-ext": ("xml-apis-ext", "Export-Package: org.w3c.css.sac;version=1.3.0,"
                     "org.w3c.css.sac.helpers;version=1.3.0,org.w3c.dom.svg,org.w3c.dom.smil\n"),
    "commons-jxpath": ("org.apache.commons.jxpath",
                       "Import-Package: javax.servlet*;resolution:=optional,org.jdom*;resolution:=optional,"
                       "org.apache.commons.beanutils*;resolution:=optional,*\n"),
}
LEAVE_OUT = ("batik-shared-resources", "animal-sniffer-annotations", "commons-logging")
START = {"org.eclipse.equinox.common": "@2:start", "org.apache.felix.scr": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def manifest(jar):
    with zipfile.ZipFile(jar) as z:
        try:
            text = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace")
        except KeyError:
            return {}
    headers, last = {}, None
    for line in text.replace("\r\n", "\n").split("\n"):
        if line.startswith(" ") and last:
            headers[last] += line[1:]
        elif ":" in line:
            last, value = line.split(":", 1)
            headers[last] = value.strip()
    return headers


def artifact(jar):
    name = os.path.basename(jar)[:-4]
    return name.rsplit("-", 1)[0], name.rsplit("-", 1)[1]


def wrap(jar, bsn, instructions, version):
    props = tempfile.NamedTemporaryFile("w", suffix=".bnd", delete=False)
    props.write("Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n" % version
                if not instructions else instructions)
    props.close()
    out = os.path.join(plugins, "%s_%s.jar" % (bsn, version))
    subprocess.run(["java", "-jar", bnd, "wrap", "-f", "-b", bsn, "-v", version, "-p", props.name,
                    "-o", out, jar], check=True)
    os.unlink(props.name)


def stubs_bundle(out):
    """The stand-in debugger: stubs/'s manifest and plugin.xml with the stubs' compiled classes."""
    classes = os.path.join(target, "classes")
    with zipfile.ZipFile(out, "w") as z:
        z.write(os.path.join(base, "stubs", "META-INF", "MANIFEST.MF"), "META-INF/MANIFEST.MF")
        z.write(os.path.join(base, "stubs", "plugin.xml"), "plugin.xml")
        for top in ("cwka", "com", "stubs"):
            for d, _, files in os.walk(os.path.join(classes, top)):
                for f in files:
                    path = os.path.join(d, f)
                    z.write(path, os.path.relpath(path, classes))


shutil.rmtree(root, ignore_errors=True)
os.makedirs(plugins)
os.makedirs(config)
jars = glob.glob(os.path.join(target, "bundles", "*.jar")) + glob.glob(os.path.join(target, "perftool-*.jar"))
for jar in jars:
    name, version = artifact(jar)
    if name.startswith(LEAVE_OUT):
        continue
    if name in WRAP:
        version = ".".join((version.split(".") + ["0", "0"])[:3])
        wrap(jar, WRAP[name][0], WRAP[name][1], version)
        continue
    headers = manifest(jar)
    bsn = headers["Bundle-SymbolicName"].split(";")[0].strip()
    shutil.copy(jar, os.path.join(plugins, "%s_%s.jar" % (bsn, headers.get("Bundle-Version", "0.0.0"))))
stubs_bundle(os.path.join(plugins, "mqx.perftool.stubs_1.0.0.jar"))

entries = []
for jar in sorted(glob.glob(os.path.join(plugins, "*.jar"))):
    headers = manifest(jar)
    bsn = headers["Bundle-SymbolicName"].split(";")[0].strip()
    if bsn in ("org.eclipse.osgi", "org.eclipse.equinox.launcher"):
        continue
    start = "" if "Fragment-Host" in headers else START.get(bsn, "")
    entries.append("reference:file:%s%s" % (os.path.basename(jar), start))
with open(os.path.join(config, "config.ini"), "w") as f:
    f.write("osgi.bundles=" + ",\\\n  ".join(entries) + "\n")
    f.write("osgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n")
print("workbench assembled in " + root)
