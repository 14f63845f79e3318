// Tablet-optimised reader page: shows one page of the publication at a time and talks to the
// app through alert() messages; the app answers through twp.util.android / twp.util.anim.
(function () {
    var config = {}, content = [], base = '', index = -1, pageEl, posEl, touchX = null;

    function send(msg) {
        alert(typeof msg === 'string' ? msg : JSON.stringify(msg));
    }

    function fileUrl(path) {
        return /^[a-z]+:/i.test(path) ? path : 'file://' + path;
    }

    function make(tag, parent, text) {
        var el = document.createElement(tag);
        if (text !== undefined) el.textContent = text;
        if (parent) parent.appendChild(el);
        return el;
    }

    function loadJson(url, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', url);
        xhr.onreadystatechange = function () {
            if (xhr.readyState !== 4) return;
            // file:// answers have status 0
            if (xhr.status !== 0 && xhr.status !== 200) return console.log('reader: cannot load ' + url);
            try { done(JSON.parse(xhr.responseText)); } catch (e) { console.log('reader: bad page ' + url + ' ' + e); }
        };
        xhr.send();
    }

    function parseConfig(text) {
        try { return JSON.parse(text); } catch (e) { /* maybe a script holding an object */ }
        try { return JSON.parse(text.slice(text.indexOf('{'), text.lastIndexOf('}') + 1)); } catch (e) { return {}; }
    }

    function showArticle(page, n) {
        if (n !== index) return; // the reader moved on while loading
        pageEl.innerHTML = '';
        var h1 = make('h1', pageEl, page.Title || '');
        if (page.Color) { h1.style.background = page.Color; h1.style.color = page.TextColor || '#000'; }
        var body = make('div', pageEl);
        body.innerHTML = page.Body || '';
        var images = page.Images || [];
        images.forEach(function (image) {
            var fig = make('figure', pageEl);
            var img = make('img', fig);
            img.src = fileUrl(base + image.src);
            img.alt = image.Text;
            make('figcaption', fig, image.Text);
            img.onclick = function () {
                send(images.map(function (i) {
                    return {ContentItemId: i.ContentItemId, ContentType: i.ContentType, Text: i.Text};
                }));
            };
        });
    }

    function showAd(ad) {
        pageEl.innerHTML = '';
        var box = make('div', pageEl);
        box.className = 'ad';
        make('small', box, config.adLabel || 'Advertisement');
        if (ad.bodyXHTML) {
            make('div', box).innerHTML = ad.bodyXHTML;
        } else if (ad.src) {
            make('img', box).src = fileUrl(ad.src);
        }
        if (ad.url && !ad.bodyXHTML) box.onclick = function () { send({openUrl: ad.url}); };
        if (ad.trackerAd) new Image().src = ad.trackerAd;
    }

    function show(n) {
        if (n < 0 || n >= content.length || n === index) return;
        index = n;
        var item = content[n];
        posEl.textContent = config.showPageNumber === false ? '' : (n + 1) + ' / ' + content.length;
        document.getElementById('prev').disabled = n === 0;
        document.getElementById('next').disabled = n === content.length - 1;
        window.scrollTo(0, 0);
        if (item.type === 'advertisement') {
            showAd(item);
        } else {
            pageEl.innerHTML = '';
            loadJson(fileUrl(base + item.page), function (page) { showArticle(page, n); });
        }
        send({pagePosition: n});
    }

    function onLink(e) {
        var a = e.target.closest ? e.target.closest('a') : null;
        if (!a) return;
        e.preventDefault();
        var href = a.getAttribute('href') || '';
        if (href.charAt(0) === '#') {
            var id = parseInt(href.slice(1), 10);
            send({jumpTo: id});
            for (var i = 0; i < content.length; i++) {
                if (content[i].publicationPageId === id) show(i);
            }
        } else {
            send({openUrl: a.href});
        }
    }

    window.twp = {
        util: {
            android: {
                gotConfig: function (text) {
                    config = parseConfig(text);
                    if (config.fontSize) document.body.style.fontSize = config.fontSize + 'px';
                    if (config.background) document.body.style.background = config.background;
                    send('getResources');
                },
                gotResources: function (resources, folder) {
                    content = resources.content || [];
                    base = folder;
                    index = -1;
                    show(0);
                }
            },
            anim: {
                scrollToPage: function (n) { show(n); }
            }
        }
    };

    pageEl = document.getElementById('page');
    posEl = document.getElementById('pos');
    pageEl.addEventListener('click', onLink);
    document.getElementById('prev').onclick = function () { show(index - 1); };
    document.getElementById('next').onclick = function () { show(index + 1); };
    document.addEventListener('keydown', function (e) {
        if (e.key === 'ArrowLeft') show(index - 1);
        if (e.key === 'ArrowRight') show(index + 1);
    });
    document.addEventListener('touchstart', function (e) { touchX = e.touches[0].clientX; });
    document.addEventListener('touchend', function (e) {
        if (touchX === null) return;
        var dx = e.changedTouches[0].clientX - touchX, min = config.swipeDistance || 50;
        touchX = null;
        if (dx < -min) show(index + 1);
        if (dx > min) show(index - 1);
    });
    send('to.load');
    send('getConfig');
})();
