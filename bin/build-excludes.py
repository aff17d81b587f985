#!/usr/bin/env python3
"""Finds which sources compile, with all that they use, and writes the rest into the pom's out-of-build list.

Usage, from the project root:  python3 bin/build-excludes.py
It runs javac over every main source (src/main/java, stubs/src/main/java) with the pom's
classpath, drops each file that has an error, and repeats until what is left compiles; the dropped files
go between the markers of the maven-compiler-plugin's <excludes> in pom.xml.
"""
import os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs/src/main/java"]
BEGIN = "<!-- out-of-build: first-commit and added files that do not compile yet (see README) -->"
END = "</excludes>"

def sources():
    found = {}
    for root in ROOTS:
        for d, _, fs in os.walk(root):
            for f in fs:
                if f.endswith(".java"):
                    path = os.path.join(d, f)
                    found[path] = os.path.relpath(path, root)
    return found

def main():
    with tempfile.TemporaryDirectory() as tmp:
        cpf = os.path.join(tmp, "cp.txt")
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cpf], check=True)
        cp = open(cpf).read().strip()
        files = sources()
        # a piece A.N.java of class A is never built on its own
        left = {p for p in files if not re.search(r"\.\d+\.java$", p)}
        empty = os.path.join(tmp, "none")
        os.mkdir(empty)
        while left:
            lst = os.path.join(tmp, "srcs.txt")
            open(lst, "w").write("\n".join('"%s"' % s for s in sorted(left)))
            r = subprocess.run(["javac", "-J-Xss64m", "-J-Xmx8g", "-nowarn", "-proc:none", "-implicit:none", "-encoding", "UTF-8",
                                "-Xmaxerrs", "1000000", "-d", os.path.join(tmp, "out"), "-cp", cp, "-sourcepath", empty,
                                "@" + lst], capture_output=True, text=True)
            bad = {os.path.normpath(m) for m in re.findall(r"^(\S+\.java):\d+: error:", r.stdout + r.stderr, re.M)}
            bad &= left
            print(f"{len(left)} sources, {len(bad)} with errors", file=sys.stderr)
            if r.returncode == 0 or not bad:
                break
            left -= bad
    out = sorted(files[p] for p in files if p not in left)
    pom = open("pom.xml").read()
    i, j = pom.index(BEGIN) + len(BEGIN), pom.index(END)
    body = "".join(f"\n            <exclude>{x}</exclude>" for x in out)
    open("pom.xml", "w").write(pom[:i] + body + "\n          " + pom[j:])
    print(f"{len(left)} in the build, {len(out)} out of it")

main()
