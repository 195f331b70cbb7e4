#!/usr/bin/env python3
"""Build step: copies src/main/res to <out>/res and adds values/public.xml and values/ids.xml,
so that aapt gives every resource the number the committed R.java already holds."""
import os, re, shutil, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
out = os.path.join(sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'target'), 'res')
src = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/norvitia/traffic/R.java'), encoding='utf-8').read()

ids = {}
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
	if block.group(1) == 'styleable':
		continue
	ids[block.group(1)] = dict(re.findall(r'int (\w+) = (\d+);', block.group(2)))

found = {}
def add(kind, name):
	found.setdefault(kind, set()).add(name)

value_kinds = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'array': 'array',
	'string-array': 'array', 'integer-array': 'array', 'bool': 'bool', 'integer': 'integer', 'drawable': 'drawable'}
for folder in sorted(os.listdir(src)):
	kind = folder.split('-')[0]
	for f in sorted(os.listdir(os.path.join(src, folder))):
		if kind != 'values':
			add(kind, f.split('.')[0])
			continue
		text = open(os.path.join(src, folder, f), encoding='utf-8').read()
		for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
			if tag in value_kinds:
				add(value_kinds[tag], name)
			elif tag == 'attr' and ':' not in name:
				add('attr', name)
			elif tag == 'item' and 'type="id"' in text:
				pass
for kind, name in re.findall(r'@\+(id)/(\w+)', ''.join(open(os.path.join(d, f), encoding='utf-8', errors='ignore').read()
		for d, _, fs in os.walk(src) for f in fs if f.endswith('.xml'))):
	add(kind, name)
for name in ids.get('id', {}):
	add('id', name)

missing = []
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind in sorted(found):
	for name in sorted(found[kind]):
		number = ids.get(kind, {}).get(name.replace('.', '_'))
		if number is None:
			missing.append('%s/%s' % (kind, name))
			continue
		lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(number)))
lines.append('</resources>')
if missing:
	sys.exit('resources that R.java lacks (add them to R.java with the next free number): ' + ', '.join(missing))

if os.path.exists(out):
	shutil.rmtree(out)
shutil.copytree(src, out)
os.makedirs(os.path.join(out, 'values'), exist_ok=True)
open(os.path.join(out, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
open(os.path.join(out, 'values/ids.xml'), 'w', encoding='utf-8').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
	+ ''.join('    <item type="id" name="%s"/>\n' % n for n in sorted(found['id'])) + '</resources>\n')
