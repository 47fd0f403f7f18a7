/* The Amazon S3 macro's browser: lists a bucket's folder through the plugin's REST API. */
(function () {
    var base = (window.AJS && AJS.contextPath ? AJS.contextPath() : '') + '/rest/amazon-s3/1.0/buckets/';

    function el(tag, text, attrs) {
        var e = document.createElement(tag);
        if (text != null) e.textContent = text;
        for (var k in attrs || {}) e.setAttribute(k, attrs[k]);
        return e;
    }

    function query(params) {
        return Object.keys(params).filter(function (k) { return params[k] != null && params[k] !== ''; })
            .map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(params[k]); }).join('&');
    }

    function request(method, url, fields) {
        var body = null;
        if (fields) {
            body = new FormData();
            Object.keys(fields).forEach(function (k) {
                [].concat(fields[k]).forEach(function (v) { if (v != null) body.append(k, v); });
            });
        }
        return fetch(url, {method: method, body: body, credentials: 'same-origin',
            headers: {'Accept': 'application/json', 'X-Atlassian-Token': 'no-check'}})
            .then(function (r) {
                return r.text().then(function (t) {
                    if (!r.ok) throw new Error(t || ('HTTP ' + r.status));
                    return t ? JSON.parse(t) : null;
                });
            });
    }

    function size(n) {
        return n < 1024 ? n + ' B' : n < 1048576 ? (n / 1024).toFixed(1) + ' KB' : (n / 1048576).toFixed(1) + ' MB';
    }

    function Browser(root) {
        this.d = root.dataset;
        // The macro's path is the root: the browser goes down from there and back up to it.
        this.root = (this.d.path || '').replace(/^\/+/, '').replace(/([^\/])$/, '$1/');
        this.path = this.root;
        this.url = base + encodeURIComponent(this.d.bucketId) + '/content';
        this.box = root.querySelector('.amazon-s3-content');
        this.load();
    }

    Browser.prototype.link = function (action, params) {
        params.targetId = this.d.targetId;
        return this.url + (action ? '/' + action : '') + '?' + query(params);
    };

    Browser.prototype.load = function () {
        // The tree view shows every folder under the root (from the tree call) beside the files of the current one.
        var self = this, d = this.d;
        var list = request('GET', this.link('', {path: this.path, versions: d.versions, orderBy: d.orderField, orderType: d.orderType}));
        var tree = d.view === 'tree' ? request('GET', this.link('tree', {path: this.root, versions: d.versions})) : null;
        Promise.all([list, tree]).then(function (r) { self.render(r[0], r[1]); }, function (e) { self.fail(e); });
    };

    Browser.prototype.fail = function (e) {
        this.box.textContent = '';
        this.box.appendChild(el('div', e.message, {'class': 'amazon-s3-error'}));
    };

    Browser.prototype.go = function (path) {
        this.path = path;
        this.load();
    };

    Browser.prototype.render = function (content, tree) {
        var self = this, d = this.d, box = this.box;
        box.textContent = '';
        box.appendChild(this.crumbs());
        var table = el('table', null, {'class': 'amazon-s3-list'});
        var head = el('tr');
        ['Name', 'Size', 'Modified'].concat(d.versions === 'true' ? ['Version'] : [], ['']).forEach(function (h) {
            head.appendChild(el('th', h));
        });
        table.appendChild(head);
        ((tree || content).folders || []).forEach(function (folder) {
            var depth = tree ? folder.id.slice(self.root.length).split('/').length - 2 : 0;
            var row = el('tr'), a = el('a', '\u00a0\u00a0'.repeat(depth) + folder.name + '/', {href: '#'});
            if (folder.id === self.path) a.style.fontWeight = 'bold';
            a.onclick = function (ev) { ev.preventDefault(); self.go(folder.id); };
            row.appendChild(el('td')).appendChild(a);
            row.appendChild(el('td'));
            row.appendChild(el('td', folder.lastModified));
            if (d.versions === 'true') row.appendChild(el('td'));
            row.appendChild(self.actions(folder));
            table.appendChild(row);
        });
        (content.files || []).forEach(function (file) {
            var row = el('tr'), cell = el('td');
            var a = el('a', file.name, {href: self.link('download', {path: file.id, version: file.version})});
            if (d.thumbnails === 'true' && /\.(png|jpe?g|gif|bmp)$/i.test(file.name)) {
                var img = el('img', null, {src: self.link('thumbnail', {path: file.id, size: d.thumbnailSize}), alt: file.name});
                cell.appendChild(img);
                cell.appendChild(el('br'));
            }
            cell.appendChild(a);
            row.appendChild(cell);
            row.appendChild(el('td', size(file.size)));
            row.appendChild(el('td', file.lastModified));
            if (d.versions === 'true') row.appendChild(el('td', file.version));
            row.appendChild(self.actions(file));
            table.appendChild(row);
        });
        box.appendChild(table);
        if (d.allowCreate === 'true') box.appendChild(this.uploader());
    };

    Browser.prototype.crumbs = function () {
        var self = this, bar = el('div', null, {'class': 'amazon-s3-path'}), sofar = this.root;
        var parts = [this.root || '/'].concat(this.path.slice(this.root.length).split('/').filter(Boolean));
        parts.forEach(function (part, i) {
            sofar += i ? part + '/' : '';
            var target = sofar, a = el('a', part, {href: '#'});
            a.onclick = function (ev) { ev.preventDefault(); self.go(target); };
            if (i) bar.appendChild(document.createTextNode(' / '));
            bar.appendChild(a);
        });
        return bar;
    };

    Browser.prototype.actions = function (item) {
        var self = this, d = this.d, cell = el('td');
        if (item.version && d.versions === 'true') return cell;
        if (d.allowRename === 'true') {
            var rename = el('button', 'Rename', {type: 'button'});
            rename.onclick = function () {
                var name = prompt('New name', item.name);
                if (name && name !== item.name) {
                    request('PUT', self.link('object', {}), {id: item.id, path: self.path, name: name, targetId: d.targetId})
                        .then(function () { self.load(); }, function (e) { self.fail(e); });
                }
            };
            cell.appendChild(rename);
        }
        if (d.allowDelete === 'true') {
            var del = el('button', 'Delete', {type: 'button'});
            del.onclick = function () {
                if (confirm('Delete ' + item.name + '?')) {
                    request('DELETE', self.link('object', {}), {id: item.id, path: self.path, targetId: d.targetId})
                        .then(function () { self.load(); }, function (e) { self.fail(e); });
                }
            };
            cell.appendChild(del);
        }
        return cell;
    };

    Browser.prototype.uploader = function () {
        var self = this, d = this.d, form = el('form', null, {'class': 'amazon-s3-upload'});
        var files = el('input', null, {type: 'file', name: 'file', multiple: 'multiple'});
        var upload = el('button', 'Upload', {type: 'submit'});
        var folder = el('button', 'New folder', {type: 'button'});
        form.onsubmit = function (ev) {
            ev.preventDefault();
            if (!files.files.length) return;
            request('POST', self.url, {path: self.path, targetId: d.targetId, file: [].slice.call(files.files)})
                .then(function () { self.load(); }, function (e) { self.fail(e); });
        };
        folder.onclick = function () {
            var name = prompt('Folder name');
            if (name) {
                request('POST', self.url, {path: self.path, targetId: d.targetId, name: name})
                    .then(function () { self.load(); }, function (e) { self.fail(e); });
            }
        };
        [files, upload, folder].forEach(function (e) { form.appendChild(e); });
        return form;
    };

    function start() {
        [].forEach.call(document.querySelectorAll('.amazon-s3-browser'), function (root) { new Browser(root); });
    }

    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
    else start();
})();
