#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource the project defines, at the id the given R.java
gives it. Run after adding a resource: python3 scripts/pin_resources.py"""
import os
import re

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(base, "src", "main", "res")
r_java = open(os.path.join(base, "src", "main", "java", "com", "jalnono", "networkmonitor", "android",
                           "R.java")).read()

ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
        ids[(block.group(1), name)] = value

defined = set()
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for fn in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, fn)
        if kind == "values":
            if fn == "public.xml":
                continue
            text = open(path, encoding="utf-8").read()
            for tag, name in re.findall(r'<(color|string|style|dimen)\s+name="([^"]+)"', text):
                defined.add((tag, name.replace(".", "_")))
            for name in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text):
                defined.add(("id", name))
        else:
            defined.add((kind, fn.split(".")[0]))
            if kind == "layout":
                for name in re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()):
                    defined.add(("id", name))

rows = []
for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
    if (kind, name) in defined:
        real = name.replace("_", ".") if kind == "style" else name
        rows.append('    <public type="%s" name="%s" id="%s"/>\n' % (kind, real, value))
with open(os.path.join(res, "values", "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by scripts/pin_resources.py from '
            'R.java -->\n<resources>\n' + "".join(rows) + "</resources>\n")
pinned_ids = sorted(name for kind, name in defined if kind == "id" and (kind, name) in ids)
with open(os.path.join(res, "values", "ids.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Ids pinned in public.xml must be declared '
            'in values -->\n<resources>\n' + "".join('    <item type="id" name="%s"/>\n' % n for n in pinned_ids)
            + "</resources>\n")
