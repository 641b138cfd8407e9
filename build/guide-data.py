#!/usr/bin/env python3
"""Builds the guide data assets into target/assets/data (run by build/android.sh):
the bundled guide database guide_<app>.sqlite (DatabaseHelper's schema plus src/main/guide-data/*.sql),
and the zips the install steps unpack: data/pictures, data/map, data/raw/me_<city> and data/raw/st_<city>."""
import glob, os, re, sqlite3, sys, zipfile

src, out = 'src/main/guide-data', 'target/assets/data'
os.makedirs(out + '/raw', exist_ok=True)
schema = re.findall(r'"(CREATE TABLE IF NOT EXISTS [^"]+)"',
                    open('src/main/java/com/velbevik/database/DatabaseHelper.java', encoding='utf-8').read())
for sql in glob.glob(src + '/*.sql'):
    db_path = os.path.join(out, os.path.basename(sql)[:-4] + '.sqlite')
    if os.path.exists(db_path):
        os.remove(db_path)
    db = sqlite3.connect(db_path)
    for statement in schema:
        db.execute(statement)
    db.executescript(open(sql, encoding='utf-8').read())
    db.commit()
    db.close()

def zip_dir(folder, target):
    with zipfile.ZipFile(target, 'w', zipfile.ZIP_DEFLATED) as z:
        for path in sorted(glob.glob(folder + '/**/*', recursive=True)):
            if os.path.isfile(path):
                z.write(path, os.path.relpath(path, folder))

zip_dir(src + '/pictures', out + '/pictures')
zip_dir(src + '/map', out + '/map')
for city in sorted(os.listdir(src + '/raw')):
    zip_dir(os.path.join(src, 'raw', city), out + '/raw/me_' + city)
    zip_dir(os.path.join(src, 'raw', city), out + '/raw/st_' + city)
