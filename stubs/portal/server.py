#!/usr/bin/env python3
"""A stand-in for the school's portal API, for the app's runs and tests; it is no real server.

It answers the app's calls (HTTP POST of an url-encoded form to /api/parents/<name>.php, JSON back with
"Status" "OK" or "ERROR" + "Message") from the data file stubs/portal/data.json, keeps every change in memory
only (a restart starts from the data file again), and serves with plain GETs the small pictures and files the
data names ("files/<name>", made here: PNG, PDF, RTF, text, zip) and the fee vouchers as PDFs
(/api/parents/download-fee.php?FeeId=<VoucherNo>.pdf). New-account and password-reset PINs, which the real
portal sends by text message, are printed to stdout as a line `PIN <MobileNo> <PIN>`.

    python3 stubs/portal/server.py [--port N] [--data stubs/portal/data.json]     (--port 0: any free port)
"""
import argparse, base64, calendar, io, json, os, random, re, struct, sys, threading, zipfile, zlib
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

BASE = "/api/parents/"
D = {}            # the data file, with its date tokens filled in
SESSIONS = {}     # AccountId -> parent (an AccountId is valid while logged in)
PINS = {}         # ("new" | "reset", MobileNo) -> {"Pin", "Code", "Parent", "Verified"}
REVISIONS = {}    # (student Id, "P" | "F" | "M") -> the requested changes
FILES = set()     # the "files/..." names the data refers to
LOCK = threading.Lock()


class Fail(Exception):
    """Answer Status ERROR with this Message."""


# ---------------------------------------------------------------------------------------------- data
def fmt(d):
    return d.strftime("%d %b %Y")


def add_months(d, n):
    m = d.year * 12 + d.month - 1 + n
    return date(m // 12, m % 12 + 1, 1)


def fill_tokens(o, today):
    """{date+N} {iso+N} {month+N} {session} in every text of the data -> dates relative to today."""
    if isinstance(o, dict):
        return {k: fill_tokens(v, today) for k, v in o.items()}
    if isinstance(o, list):
        return [fill_tokens(v, today) for v in o]
    if not isinstance(o, str):
        return o
    if o.startswith("files/"):
        FILES.add(o)
    y = today.year if today.month >= 8 else today.year - 1

    def one(m):
        n = int(m.group(2) or 0)
        if m.group(1) == "date":
            return fmt(today + timedelta(days=n))
        if m.group(1) == "iso":
            return (today + timedelta(days=n)).isoformat()
        return add_months(today, n).strftime("%B %Y")
    return re.sub(r"\{(date|iso|month)([+-]\d+)?\}", one, o.replace("{session}", f"{y}-{y + 1}"))


def load(path):
    global D
    with open(path, encoding="utf-8") as f:
        D = fill_tokens(json.load(f), date.today())
    D["ParentsById"] = {p["Id"]: p for p in D["Parents"]}


def digits(s):
    return re.sub(r"\D", "", s or "")


def num(s):
    try:
        return int((s or "").strip())
    except ValueError:
        return 0


def money(n):
    return f"{n:,}"


def name_in(table, key):
    return next((x["name"] for x in D[table] if x["id"] == key), "")


def city_of(town):
    return next((c["id"] for c in D["Locations"] for t in c["towns"] if t["id"] == town), "")


def town_city(town):
    return next((f'{t["name"]}, {c["name"]}' for c in D["Locations"] for t in c["towns"] if t["id"] == town), "")


def children(p):
    return [s for s in D["Students"] if s[p["Type"]] == p["Id"]]


def parent_of(f):
    p = SESSIONS.get((f.get("AccountId") or "").strip())
    if not p:
        raise Fail("Session expired, please login again")
    return p


def student_of(f):
    p = parent_of(f)
    s = next((s for s in children(p) if s["Id"] == (f.get("Student") or "").strip()), None)
    if not s:
        raise Fail("This student is not linked with your account")
    return p, s


def known_parent(f):
    kind, cnic, mobile = (f.get("Type") or "").strip(), digits(f.get("CnicNo")), digits(f.get("MobileNo"))
    p = next((p for p in D["Parents"] if p["Type"].lower() == kind.lower() and p["CnicNo"] == cnic and p["MobileNo"] == mobile), None)
    if not p:
        raise Fail(f"No {kind or 'parent'} with this CNIC and mobile number is registered with the school")
    return p


def revision(s, kind):
    return "Y" if (s["Id"], kind) in REVISIONS else "N"


def parent_info(s, kind):
    q = D["ParentsById"][s[kind]]
    return {"Name": q["Name"], "CnicNo": q["CnicNo"], "MaritalStatus": q["MaritalStatus"], "Phone": q["Phone"],
            "Mobile": q["MobileNo"], "Email": q["Email"], "StreetAddress": q["Address"], "TownCity": town_city(q["Town"]),
            "PostalCode": q["PostalCode"], "Qualification": q["Qualification"], "Occupation": name_in("Occupations", q["Occupation"]),
            "Company": q["Company"], "Department": q["Department"], "Designation": q["Designation"],
            "RevisionRequest": revision(s, kind[0])}


def student_json(s):
    P, E = s["Personal"], s["Emergency"]
    return {k: s[k] for k in ("Id", "Name", "RegistrationNo", "Class", "Section", "School", "Gender", "Status", "Picture")} | {
        "PersonalInfo": {"RegistrationDate": P["RegistrationDate"], "JoiningDate": P["JoiningDate"], "Session": P["Session"],
                         "Phone": P["Phone"], "Mobile": P["Mobile"], "Email": P["Email"], "StreetAddress": P["Address"],
                         "TownCity": town_city(P["Town"]), "PostalCode": P["PostalCode"],
                         "DateOfBirth": fmt(date.fromisoformat(P["DateOfBirth"])), "Disability": P["Disability"],
                         "BloodGroup": P["BloodGroup"], "Hand": P["Hand"], "Religion": name_in("Religions", P["Religion"]),
                         "Nationality": name_in("Nationalities", P["Nationality"]), "RevisionRequest": revision(s, "P")},
        "EmergencyInfo": {"ContactName": E["Name"], "Relation": E["Relation"], "Phone": E["Phone"], "Mobile": E["Mobile"],
                          "StreetAddress": E["Address"], "TownCity": town_city(E["Town"])},
        "FatherInfo": parent_info(s, "Father"), "MotherInfo": parent_info(s, "Mother")}


def numbered(item, key, n):
    """Pictures/Files lists -> Picture1..n / File1..n ("" where there is none)."""
    return {f"{key}{i + 1}": (item[key + "s"][i] if i < len(item[key + "s"]) else "") for i in range(n)}


# ------------------------------------------------------------------------------ account and session
def issue_pin(purpose, p):
    pin, code = f"{random.randrange(10 ** 6):06d}", f"{random.getrandbits(40):010x}"
    PINS[(purpose, p["MobileNo"])] = {"Pin": pin, "Code": code, "Parent": p, "Verified": False}
    print(f"PIN {p['MobileNo']} {pin}", flush=True)   # stands in for the text message
    return {"Code": code, "Message": f"A PIN code has been sent to {p['MobileNo']}"}


def check_pin(purpose, f, cnic=False):
    e = PINS.get((purpose, digits(f.get("MobileNo"))))
    if (not e or e["Code"] != (f.get("Code") or "").strip() or e["Parent"]["Type"].lower() != (f.get("Type") or "").strip().lower()
            or (cnic and e["Parent"]["CnicNo"] != digits(f.get("CnicNo")))):
        raise Fail("This PIN request is not valid any more, please request a new PIN code")
    if (f.get("PinCode") or "").strip() != e["Pin"]:
        raise Fail("Invalid PIN Code, please check the text message and try again")
    e["Verified"] = True
    return {}


def verified(purpose, f, cnic=False):
    e = PINS.get((purpose, digits(f.get("MobileNo"))))
    if (not e or not e["Verified"] or e["Parent"]["Type"].lower() != (f.get("Type") or "").strip().lower()
            or (cnic and e["Parent"]["CnicNo"] != digits(f.get("CnicNo")))):
        raise Fail("Please verify your mobile number with the PIN code first")
    password = f.get("Password") or ""
    if len(password.strip()) < 5:
        raise Fail("The Password length should be minimum 5 characters")
    del PINS[(purpose, e["Parent"]["MobileNo"])]
    e["Parent"]["Password"] = password
    return {}


def version(f):
    return {"Version": D["Version"]["Version"], "Code": str(D["Version"]["Code"])}


def login(f):
    p = next((p for p in D["Parents"] if p["MobileNo"] == digits(f.get("Username")) and p.get("Password")), None)
    if not p or p["Password"] != f.get("Password"):
        raise Fail("Invalid username or password")
    sid = str(random.randrange(100000, 1000000))
    while sid in SESSIONS:
        sid = str(random.randrange(100000, 1000000))
    SESSIONS[sid] = p
    return {"Username": p["MobileNo"], "Type": p["Type"], "AccountId": sid, "Blog": p.get("Blog", "Y"),
            "Events": p.get("Events", "Y"), "Edit": p.get("Edit", "Y"), "Students": [student_json(s) for s in children(p)]}


def logout(f):   # OK also for an unknown AccountId, so that an app whose session is gone can still log out
    SESSIONS.pop((f.get("AccountId") or "").strip(), None)
    return {}


def generate_pin(f):
    p = known_parent(f)
    if p.get("Password"):
        raise Fail("An account already exists for this mobile number, please login or reset your password")
    if not any(v["VoucherNo"] == (f.get("VoucherNo") or "").strip() for s in children(p) for v in s["Vouchers"]):
        raise Fail("The Fee Voucher No does not match any voucher of your children")
    return issue_pin("new", p)


def generate_account_pin(f):
    p = known_parent(f)
    if not p.get("Password"):
        raise Fail("No account exists for this mobile number, please setup your account first")
    return issue_pin("reset", p)


def update_password(f):
    p = parent_of(f)
    if digits(f.get("Username")) != p["MobileNo"]:
        raise Fail("Invalid username")
    if f.get("OldPassword") != p["Password"]:
        raise Fail("Your current password is not correct")
    if len((f.get("NewPassword") or "").strip()) < 5:
        raise Fail("The Password length should be minimum 5 characters")
    p["Password"] = f["NewPassword"]
    return {}


# ------------------------------------------------------------------------------------------- home
def students(f):
    return {"Students": [student_json(s) for s in children(parent_of(f))]}


def notices(f):
    parent_of(f)
    return {"Notices": [{k: n[k] for k in ("Id", "Title", "Date", "Notice")} | numbered(n, "Picture", 3) | numbered(n, "File", 3)
                        for n in sorted(D["Notices"], key=lambda n: -n["Id"])]}


def events(f):
    parent_of(f)
    today = date.today()
    monday = today - timedelta(days=today.weekday())
    keys = ("Category", "Title", "Venue", "Details", "StartTime", "EndTime", "School", "Class")
    lists, heads = {"UpcomingEvents": [], "PastEvents": []}, iter(range(9001, 99999))
    for e in D["Events"]:
        start = today + timedelta(days=e["Offset"])
        start += timedelta(days=start.weekday() == 6 and start != today and e["Days"] == 1)   # one-day events: not on a Sunday
        end = start + timedelta(days=e["Days"] - 1)
        item = {"Id": str(e["Id"])} | {k: e[k] for k in keys} | {"StartDate": fmt(start), "EndDate": fmt(end), "Day": start.strftime("%a %d")}
        lists["UpcomingEvents" if end >= today else "PastEvents"].append((max(start, today) if end >= today else start, item))
    for name, items in lists.items():
        items.sort(key=lambda x: x[0], reverse=name == "PastEvents")
        rows, last = [], None
        for day, item in items:    # a heading row (Category "") before each week or month
            head = {0: "This Week", 1: "Next Week", -1: "Last Week"}.get((day - monday).days // 7, day.strftime("%B %Y"))
            if head != last:
                rows.append({"Id": str(next(heads)), "Title": head} | {k: "" for k in keys if k != "Title"}
                            | {"StartDate": "", "EndDate": "", "Day": ""})
                last = head
            rows.append(item)
        lists[name] = rows
    return lists


def comment_json(c):
    return {k: c[k] for k in ("Id", "Name", "DateTime", "Comments", "Picture")}


def newest(comments, n=5):
    return [comment_json(c) for c in sorted(comments, key=lambda c: -c["Id"])[:n]]


def find_post(f):
    post = next((x for x in D["Posts"] if x["Id"] == num(f.get("Post"))), None)
    if not post:
        raise Fail("This post is not available any more")
    return post


def posts(f):
    parent_of(f)
    last, found = num(f.get("LastPost")), sorted(D["Posts"], key=lambda x: -x["Id"])
    if (f.get("RequestType") or "").strip().upper() == "N" and last > 0:
        found = [x for x in found if x["Id"] > last]
    return {"Posts": [{k: x[k] for k in ("Id", "Title", "Category", "DateTime", "Summary", "Details", "VideoUrl", "PostUrl")}
                      | numbered(x, "Picture", 3) | {"Pictures": x["Pictures"][3:]}   # the app shows Picture1..3, then Pictures: the rest
                      | {"Count": len(x["Comments"]), "Comments": newest(x["Comments"])} for x in found]}


def post_comments(f):
    parent_of(f)
    last = num(f.get("LastComment"))
    return {"Comments": newest([c for c in find_post(f)["Comments"] if last <= 0 or c["Id"] < last])}


def save_comments(f):
    p, post = parent_of(f), find_post(f)
    text = (f.get("Comments") or "").strip()
    if not text:
        raise Fail("Please write your comments first")
    c = {"Id": max([c["Id"] for x in D["Posts"] for c in x["Comments"]] + [0]) + 1, "Name": p["Name"],
         "DateTime": datetime.now().strftime("%d %b %Y %I:%M %p"), "Comments": text, "Picture": ""}
    post["Comments"].append(c)
    return comment_json(c) | {"Count": len(post["Comments"])}


# ------------------------------------------------------------------------------------------ student
def attendance(f):
    p, s = student_of(f)
    today = date.today()
    m = re.fullmatch(r"(\d{4})-(\d{1,2})", (f.get("YearMonth") or "").strip() or today.strftime("%Y-%m"))
    if not m or not 1 <= int(m.group(2)) <= 12:
        raise Fail("Invalid month, please use YYYY-MM")
    first = date(int(m.group(1)), int(m.group(2)), 1)
    offset = (first.year - today.year) * 12 + first.month - today.month
    label = first.strftime("%B %Y")
    if str(offset) not in s["Attendance"]:
        raise Fail(f"No attendance found for {label}")
    pattern, school_days = s["Attendance"][str(offset)], 0
    cells = [{"Day": " ", "Status": ""}] * first.weekday()      # Monday first
    for d in range(1, calendar.monthrange(first.year, first.month)[1] + 1):
        day, status = first.replace(day=d), ""
        if day.weekday() != 6 and day <= today:                  # Sundays and days to come stay ""
            status = pattern[school_days] if school_days < len(pattern) else "P"
            school_days += 1
        cells.append({"Day": str(d), "Status": status})
    cells += [{"Day": " ", "Status": ""}] * (42 - len(cells))
    near = lambda n: add_months(first, n).strftime("%Y-%m") if str(offset + n) in s["Attendance"] and offset + n <= 0 else ""
    count = lambda code: str(sum(c["Status"] == code for c in cells))
    return {"MonthYear": label, "PrevMonth": near(-1), "NextMonth": near(1), "Presents": count("P"), "Absents": count("A"),
            "Leaves": count("L"), "Holidays": count("H"), "Attendance": cells}


def voucher_json(s, v):
    unpaid_late = v["PaidDate"] == "" and datetime.strptime(v["DueDate"], "%d %b %Y").date() < date.today()
    return {k: v[k] for k in ("Id", "VoucherNo", "Title", "Session", "IssueDate", "DueDate", "PaidDate", "Concession")} | {
        "School": s["School"], "Class": s["Class"], "Section": s["Section"], "Amount": money(sum(a for _, _, a in v["FeeDetails"])),
        "Fine": money(v["Fine"]), "Defaulter": "Y" if unpaid_late else "N",
        "FeeDetails": [{"Category": c, "Comments": n, "Amount": money(a)} for c, n, a in v["FeeDetails"]]}


def billing(f):
    p, s = student_of(f)
    return {"Vouchers": [voucher_json(s, v) for v in s["Vouchers"]]}


def teacher_comments(f):
    return {"Comments": student_of(f)[1]["Comments"]}


def complaint_json(s, c):
    return {k: c[k] for k in ("Id", "Date", "Complaint", "ReviewDate", "StatusDate", "Resolution", "Status")} | {
        "StudentId": int(s["Id"]), "ComplaintNo": f"CMP-{c['Id']:05d}", "School": s["School"], "Class": f"{s['Class']} ({s['Section']})",
        "Type": next((t["Type"] for t in D["ComplaintTypes"] if t["Id"] == c["Type"]), "")}


def complaints(f):
    return {"Complaints": [complaint_json(s, c) for s in children(parent_of(f)) for c in s["Complaints"]], "Types": D["ComplaintTypes"]}


def save_complaint(f):
    p, s = student_of(f)
    kind, text = (f.get("Type") or "").strip(), (f.get("Complaint") or "").strip()
    if not any(t["Id"] == kind for t in D["ComplaintTypes"]):
        raise Fail("Please select the Complaint Type")
    if not text:
        raise Fail("Please enter the Complaint Details")
    c = {"Id": max(c["Id"] for x in D["Students"] for c in x["Complaints"]) + 1, "Type": kind, "Date": fmt(date.today()),
         "Complaint": text, "ReviewDate": "", "StatusDate": "", "Resolution": "", "Status": "Pending"}
    s["Complaints"].append(c)
    return {"Complaint": complaint_json(s, c)}


def documents(f):
    return {"Documents": student_of(f)[1]["Documents"]}


def grade(marks, total):
    pct = 100 * marks / total
    return next(g for g, low in (("A+", 90), ("A", 80), ("B", 70), ("C", 60), ("D", 50), ("E", 40), ("F", 0)) if pct >= low)


def exams(f):
    p, s = student_of(f)
    teachers = D["Timetables"][s["Timetable"]]["Teachers"]
    return {"Exams": [{k: e[k] for k in ("Id", "Title", "Session", "Comments")} | {
        "School": s["School"], "Class": s["Class"], "Section": s["Section"],
        "Total": str(sum(t for _, _, t in e["Subjects"])), "Marks": str(sum(m for _, m, _ in e["Subjects"])),
        "Status": "Fail" if any(grade(m, t) == "F" for _, m, t in e["Subjects"]) else "Pass",
        "Subjects": [{"Subject": n, "Teacher": teachers.get(n, ""), "Marks": str(m), "Total": str(t), "Grade": grade(m, t)}
                     for n, m, t in e["Subjects"]]} for e in s["Exams"]]}


def homework(f):
    return {"Homework": [{k: h[k] for k in ("Id", "Subject", "Date", "Details")} | numbered(h, "Picture", 3) | numbered(h, "File", 3)
                         for h in student_of(f)[1]["Homework"]]}


def timetable(f):
    t = D["Timetables"][student_of(f)[1]["Timetable"]]
    period = lambda i, subject: {"Id": i + 1, "Timing": t["Timings"][i], "Subject": subject, "Teacher": t["Teachers"].get(subject, "")} | dict(
        zip(("Gender", "Picture"), D["Teachers"].get(t["Teachers"].get(subject, ""), ["", ""])))
    return {"Timetable": {f"Day{d + 1}": [period(i, x) for i, x in enumerate(day)] for d, day in enumerate(t["Days"])}}


def get_student_profile(f):
    s = student_of(f)[1]
    P, E = s["Personal"], s["Emergency"]
    return {k: P[k] for k in ("Phone", "Mobile", "Email", "Town", "PostalCode", "DateOfBirth", "Disability", "BloodGroup", "Hand", "Religion", "Nationality")} | {
        "City": city_of(P["Town"]), "Address": P["Address"], "EmergencyName": E["Name"], "EmergencyRelation": E["Relation"],
        "EmergencyPhone": E["Phone"], "EmergencyMobile": E["Mobile"], "EmergencyCity": city_of(E["Town"]), "EmergencyTown": E["Town"],
        "EmergencyAddress": E["Address"], "Locations": D["Locations"], "Religions": D["Religions"], "Nationalities": D["Nationalities"]}


def save_student_profile(f):
    p, s = student_of(f)
    request = {k: v for k, v in f.items() if k not in ("AccountId", "Student", "PictureData")}
    if f.get("PictureData"):
        try:
            request["Picture"] = base64.b64decode(f["PictureData"], validate=True)
        except ValueError:
            raise Fail("The picture could not be read, please try another one")
    REVISIONS[(s["Id"], "P")] = request
    return {"Message": "Your Request has been Submitted successfully"}


def parent_kind(f):
    kind = (f.get("Type") or "").strip().upper()
    if kind not in ("F", "M"):
        raise Fail("Invalid parent type")
    return "Father" if kind == "F" else "Mother"


def get_parents_profile(f):
    p, s = student_of(f)
    q = D["ParentsById"][s[parent_kind(f)]]
    return {k: q[k] for k in ("Name", "CnicNo", "Phone", "Email", "Address", "PostalCode", "Qualification", "Company", "Department",
                              "Designation", "MaritalStatus", "Town", "Occupation")} | {
        "Mobile": q["MobileNo"], "City": city_of(q["Town"]), "Locations": D["Locations"], "Occupations": D["Occupations"]}


def save_parents_profile(f):
    p, s = student_of(f)
    kind = parent_kind(f)
    REVISIONS[(s["Id"], kind[0])] = {k: v for k, v in f.items() if k not in ("AccountId", "Student")}
    return {"Message": "Your Request has been Submitted successfully"}


ENDPOINTS = {
    "version.php": version, "login.php": login, "logout.php": logout,
    "generate-pin-code.php": generate_pin, "verify-pin-code.php": lambda f: check_pin("new", f, cnic=True),
    "setup-account.php": lambda f: verified("new", f, cnic=True),
    "generate-account-pin-code.php": generate_account_pin, "verify-account-pin-code.php": lambda f: check_pin("reset", f),
    "reset-password.php": lambda f: verified("reset", f), "update-password.php": update_password,
    "students.php": students, "notices.php": notices, "events.php": events, "posts.php": posts,
    "post-comments.php": post_comments, "save-comments.php": save_comments,
    "attendance.php": attendance, "billing.php": billing, "comments.php": teacher_comments, "complaints.php": complaints,
    "save-complaint.php": save_complaint, "documents.php": documents, "exams.php": exams, "homework.php": homework,
    "timetable.php": timetable, "get-student-profile.php": get_student_profile, "save-student-profile.php": save_student_profile,
    "get-parents-profile.php": get_parents_profile, "save-parents-profile.php": save_parents_profile,
}
URL_KEYS = re.compile(r"(Picture|File)\d?|Pictures")


def absolute(o, root, key=""):
    """The data's "files/..." names in picture and file fields -> URLs on this server, as the client reached it."""
    if isinstance(o, dict):
        return {k: absolute(v, root, k) for k, v in o.items()}
    if isinstance(o, list):
        return [absolute(v, root, key) for v in o]
    return root + o if isinstance(o, str) and o.startswith("files/") and URL_KEYS.fullmatch(key) else o


# ---------------------------------------------------------------------------------------- files
def png(seed, w=160, h=120):
    c = zlib.crc32(seed.encode())
    dark = bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
    light = bytes(255 - (255 - v) // 3 for v in dark)
    raw = b"".join(b"\0" + b"".join(light if (x // 20 + y // 20) % 2 else dark for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def pdf(lines):
    esc = lambda t: t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    text = "BT /F1 16 Tf 18 TL 50 790 Td (" + esc(lines[0]) + ") Tj /F1 11 Tf T* " + "".join(f"T* ({esc(t)}) Tj " for t in lines[1:]) + "ET"
    stream = text.encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream"]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + o + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % n for n in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return bytes(out)


def make_file(name):
    """A small file for a "files/<name>" of the data, by its extension; None if the data names no such file."""
    if "files/" + name not in FILES:
        return None
    title, ext = name.rsplit(".", 1)
    title = re.sub(r"^\d+-", "", title).replace("-", " ")
    lines = [title, "The Lahore Lyceum", "A sample file of the portal stand-in (not a real document)."]
    if ext in ("png", "gif", "jpg", "jpeg"):
        return "image/png", png(name)
    if ext == "pdf":
        return "application/pdf", pdf(lines)
    if ext in ("doc", "rtf"):
        return "application/msword", ("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs24 " + "\\par ".join(lines) + "}").encode()
    if ext in ("xls", "csv"):
        return "application/vnd.ms-excel", ("Item\tDetails\n" + "".join(f"{i + 1}\t{t}\n" for i, t in enumerate(lines))).encode()
    if ext == "zip":
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w") as z:
            z.writestr(title.replace(" ", "-") + ".txt", "\n".join(lines) + "\n")
        return "application/zip", buf.getvalue()
    return "text/plain; charset=utf-8", ("\n".join(lines) + "\n").encode()


def voucher_pdf(number):
    for s in D["Students"]:
        for v in s["Vouchers"]:
            if v["VoucherNo"] == number:
                j = voucher_json(s, v)
                return pdf(["The Lahore Lyceum - Fee Voucher", f"Voucher No: {j['VoucherNo']}", j["Title"], f"Session: {j['Session']}",
                            f"Student: {s['Name']} ({s['RegistrationNo']})", f"{j['Class']} ({j['Section']}), {j['School']}", ""]
                           + [f"{d['Category']}: Rs {d['Amount']}" + (f"  ({d['Comments']})" if d["Comments"] else "") for d in j["FeeDetails"]]
                           + ([f"Fine: Rs {j['Fine']}"] if j["Fine"] != "0" else []) + ["", f"Amount: Rs {j['Amount']}",
                              f"Issue Date: {j['IssueDate']}", f"Due Date: {j['DueDate']}", f"Paid: {j['PaidDate']}" if j["PaidDate"] else "Unpaid"])
    return None


# ----------------------------------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = urlsplit(self.path).path
        size = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(size).decode("utf-8", "replace"), keep_blank_values=True).items()}
        handler = ENDPOINTS.get(path[len(BASE):]) if path.startswith(BASE) else None
        if not handler:
            return self.send(404, "application/json", b'{"Status":"ERROR","Message":"No such endpoint"}')
        try:
            with LOCK:
                answer = {"Status": "OK"} | handler(form)
        except Fail as e:
            answer = {"Status": "ERROR", "Message": str(e)}
        root = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1]}/"
        self.send(200, "application/json; charset=utf-8", json.dumps(absolute(answer, root), ensure_ascii=False).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        found = None
        if url.path == BASE + "download-fee.php":
            fee = parse_qs(url.query).get("FeeId", [""])[0]
            with LOCK:
                body = voucher_pdf(fee[:-4] if fee.lower().endswith(".pdf") else fee)
            found = body and ("application/pdf", body)
        elif url.path.startswith("/files/"):
            found = make_file(unquote(url.path[len("/files/"):]))
        self.send(200, *found) if found else self.send(404, "text/plain", b"Not found\n")

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{self.command} {self.path} {getattr(code, 'value', code)}\n")

    def log_message(self, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the school's portal API (runs and tests only).")
    ap.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--data", default=os.path.join(here, "data.json"), help="the data file")
    args = ap.parse_args()
    load(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Portal stand-in listening on http://127.0.0.1:{server.server_address[1]}{BASE}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
