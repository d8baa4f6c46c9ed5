#!/usr/bin/env python3
"""Writes the packed resources the program reads into src/main/resources.

Run from the project root: python3 tools/pack_resources.py

Packed file "/v" or "/t" (PageWindow.openResource / skipResourceHeader):
  a table of shorts s[0..N] for N entries, then the entry data. Entry k starts
  at byte 2k+4+s[k] and is s[k+1]+2-s[k] bytes long. Index bit 0x40 picks "/v",
  the low six bits the entry.

"/v" entry 0, settings header (PageWindow.loadSettingsHeader):
  UTF appName     shown by the file manager when it returns to the browser
  UTF userName    read into PageWindow.userName, used nowhere yet
  UTF startPage   start page address; also the %s of string 102
  UTF homeUrl     Home (shortcut 4, Back with no history); "o:" page -> externalHome false
  9 booleans, in this order:
    flagAh                false  used nowhere yet
    flagAp                false  used nowhere yet
    lineJumpInSelectMode  true   jump to targetLine also in select mode (paint)
    smoothScrollEnabled   false  left/right page scroll in one step, not animated
    bitmapFontEnabled     false  bitmap font off: platform fonts, no glyph sheets (/t 0, 6, 7)
    flagAm                false  used nowhere yet
    flagS                 false  used nowhere yet
    flagT                 false  used nowhere yet
    flagU                 true   used nowhere yet (its declared default)

"/v" entry 1, strings (PageWindow.loadStrings):
  short 3, byte 1, UTF deviceId, short n, then n UTF strings. The first string
  is skipped, so string id i (BrowserScreen.lookupString(i) = stringTable[i])
  is the (i+2)-th UTF after n. Ids nothing looks up are "".

"/v" entry 2, default bookmarks and search engines (loadDefaultEntries):
  byte nBookmarks, byte nSearchEngines, then that many records, bookmarks
  first. One record, as Page.readRecord reads it (and saveRecords writes it):
    UTF              [0] url (bookmark) or name (search engine, sent in "se:?name=s&")
    UTF              [1] title / text shown in the search box
    short len, bytes [2] icon PNG; len 0 = no icon (null)
    byte             [3] flags, as a Byte (4 = folder)
    UTF              [4] extra (search engine: URL template, %s = the query)
  The bookmark whose [1] is "o:X" is always loaded with title string 111; other
  default bookmarks are loaded only when debugEnabled.

"/t": entry 5 default image, entry 8 one-pixel PNG (checkPngSupport), others empty.
"/pic/*.png": the file manager's icons, blank placeholders.
"""

import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

APP_NAME = 'Браузер'
USER_NAME = ''
START_PAGE = 'o:a'
HOME_URL = 'o:a'
FLAGS = [False, False, True, False, False, False, False, False, True]

DEVICE_ID = 'ru'
SKIPPED_STRING = 'Русский'

STRINGS = {
    1: 'Назад',  # ScreenCanvas:97,114 right soft key: hide the progress box / close the menu
    3: 'Отмена',  # ScreenCanvas:102 left soft key while a browser download runs
    18: 'Сохранить',  # ConnectionController:116 text viewer menu
    29: 'Меню',  # ScreenCanvas:119 left soft key, opens the file manager menu
    36: 'Настройки',  # PageWindow:812 stop alert, menu path part 2
    37: 'Меню',  # PageWindow:811 stop alert, menu path part 1
    44: 'Введите текст',  # BrowserItem:210 default caption of a form field (input box title)
    45: 'Выберите',  # BrowserItem:528-533 title of a select list
    47: 'Выбрать',  # ScreenCanvas:110 left soft key while a menu is open
    51: 'Поиск',  # BrowserItem:156 search box caption (input box title)
    63: 'Сервер',  # PageWindow:814 stop alert, menu path part 3
    64: 'Ошибка загрузки страницы',  # PageWindow:1307 alert, page load failed (state 9)
    76: 'Ссылка отправлена',  # SmsSender:43 first popup after an SMS, isUrl set
    77: 'Отправка завершена',  # SmsSender:46 second popup after an SMS
    97: 'Искать в сети',  # BrowserItem:155 grey hint in an empty search box
    98: 'Далее',  # ItemList:38 last entry of a long list (+ "..."): next 50 options
    99: 'Отправка SMS недоступна',  # PageWindow:2663 alert on an SMS link
    102: 'Загрузка остановлена: %s',  # PageWindow:809 stop alert while probing, %s = startPage
    109: 'Загрузка остановлена. Проверьте %s',  # PageWindow:810 stop alert, %s = 37 > 36 > 63
    111: 'Стартовая страница',  # PageWindow:3543 title of the default "o:X" bookmark
    115: 'Сообщение отправлено',  # SmsSender:43 first popup after an SMS
    117: 'Мелкий',  # ConnectionController:1822 editor font, size 8
    118: 'Средний',  # ConnectionController:1822 editor font, size 0
    119: 'Крупный',  # ConnectionController:1822 editor font, size 16
    130: 'Ссылка:',  # PageWindow:2048 first line of the image-link tooltip
    136: 'Сохранить как',  # ConnectionController:116 viewer menu; FileOperationThread:67 prompt
    333: 'Загрузки',  # ConnectionController:1361 status on return to the browser
    # Reserved for the browser's own menu and commands (BrowserScreen).
    334: 'Перейти',  # go to address
    335: 'Назад',  # back
    336: 'Вперёд',  # forward
    337: 'Обновить',  # reload
    338: 'Стоп',  # stop loading
    339: 'Домой',  # home
    340: 'Закладки',  # bookmarks
    341: 'Файлы',  # file manager
    342: 'Выход',  # exit
    343: 'Добавить закладку',  # add bookmark
    344: 'Изменить',  # edit
    345: 'Удалить',  # delete
    346: 'Вверх',  # move up
    347: 'Вниз',  # move down
    348: 'Поиск',  # search
    349: 'OK',  # OK of an input box or list (cmdOk)
    350: 'Отмена',  # cancel (cmdCancel)
    351: 'Копировать',  # copy (cmdCopy)
    352: 'Вставить',  # paste (cmdPaste)
    353: 'Шаблоны',  # templates (cmdTemplates)
    354: 'Далее',  # next 50 options (cmdNext)
    355: 'Добавить',  # add an entry (cmdNew)
}

# (url or name, title or text, icon PNG or None, flags, extra)
BOOKMARKS = [
    ('o:a', 'o:X', None, 0, ''),
    ('http://127.0.0.1:8000/', 'Локальный сервер', None, 0, ''),
]
SEARCH_ENGINES = [
    ('local', 'Локальный', None, 0, 'http://127.0.0.1:8000/?q=%s'),
    ('yandex', 'Яндекс', None, 0, 'http://yandex.ru/yandsearch?text=%s'),
    ('google', 'Google', None, 0, 'http://www.google.com/search?q=%s'),
]

# File manager icons: name -> (width, height, frame colour).
ICONS = {
    'hourglass': (16, 16, 0x808080), 'hourglass90': (16, 16, 0x808080),
    'up': (12, 12, 0x808080), 'fileclose': (12, 12, 0x808080),
}
for name in ('folder', 'document', 'web', 'image', 'zip', 'rar'):
    ICONS[name] = (12, 12, 0x808080)
    ICONS[name + '_h'] = (12, 12, 0xffffff)


def utf(s):
    """DataOutputStream.writeUTF: modified UTF-8 with a length short."""
    b = bytearray()
    for c in s:
        o = ord(c)
        if 0 < o < 0x80:
            b.append(o)
        elif o < 0x800:
            b += bytes([0xc0 | o >> 6, 0x80 | o & 0x3f])
        elif o < 0x10000:
            b += bytes([0xe0 | o >> 12, 0x80 | o >> 6 & 0x3f, 0x80 | o & 0x3f])
        else:
            raise ValueError('character outside the BMP: %r' % s)
    return struct.pack('>H', len(b)) + bytes(b)


def png(width, height, frame):
    """A transparent RGBA PNG with a one-pixel frame; frame None = opaque white."""
    rows = b''
    for y in range(height):
        row = b'\0'
        for x in range(width):
            if frame is None:
                row += b'\xff\xff\xff\xff'
            elif x in (0, width - 1) or y in (0, height - 1):
                row += struct.pack('>I', frame << 8 | 0xff)
            else:
                row += b'\0\0\0\0'
        rows += row

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pack(entries):
    """The packed container: entry k at 2k+4+s[k], length s[k+1]+2-s[k]."""
    n = len(entries)
    start = 2 * (n + 1)
    table = b''
    data = b''
    for k in range(n + 1):
        table += struct.pack('>h', start + len(data) - 2 * k - 4)
        if k < n:
            data += entries[k]
    return table + data


def record(r):
    url, title, icon, flags, extra = r
    icon = icon or b''
    return utf(url) + utf(title) + struct.pack('>H', len(icon)) + icon + struct.pack('>b', flags) + utf(extra)


def main():
    header = utf(APP_NAME) + utf(USER_NAME) + utf(START_PAGE) + utf(HOME_URL) + bytes(FLAGS)
    count = max(STRINGS) + 1
    strings = struct.pack('>hb', 3, 1) + utf(DEVICE_ID) + struct.pack('>h', count + 1) + utf(SKIPPED_STRING)
    for i in range(count):
        strings += utf(STRINGS.get(i, ''))
    defaults = struct.pack('>bb', len(BOOKMARKS), len(SEARCH_ENGINES))
    for r in BOOKMARKS + SEARCH_ENGINES:
        defaults += record(r)
    t = [b''] * 9
    t[5] = png(12, 12, 0x808080)
    t[8] = png(1, 1, None)

    os.makedirs(os.path.join(ROOT, 'pic'), exist_ok=True)
    with open(os.path.join(ROOT, 'v'), 'wb') as f:
        f.write(pack([header, strings, defaults]))
    with open(os.path.join(ROOT, 't'), 'wb') as f:
        f.write(pack(t))
    for name, (w, h, colour) in sorted(ICONS.items()):
        with open(os.path.join(ROOT, 'pic', name + '.png'), 'wb') as f:
            f.write(png(w, h, colour))


if __name__ == '__main__':
    main()
