// Transcript renderer, inlined after Temml's temml.min.js by OfflineMathTranscriptView.
// Turns are separated by a blank line; a turn starts with "You: " (the user) or "Sellma: " (an
// answer). Inside a turn, ``` fences become <pre><code>, $$...$$ display math and $...$ inline math
// go through temml.render; everything else is added as text nodes, never as markup.
(function () {
  'use strict';

  var TURN = /^(You|Sellma):( |$)/;
  var FENCE = /^```/;

  // A turn begins on a "You: "/"Sellma: " line at the start or after a blank line, outside a fence.
  function splitTurns(text) {
    var lines = text.replace(/\r\n?/g, '\n').split('\n');
    var turns = [];
    var current = null;
    var inFence = false;
    for (var i = 0; i < lines.length; i++) {
      var line = lines[i];
      if (!inFence && TURN.test(line) && (i === 0 || lines[i - 1].trim() === '')) {
        current = { user: line.indexOf('You:') === 0, lines: [] };
        turns.push(current);
      } else if (current === null) {
        current = { user: false, lines: [] };
        turns.push(current);
      }
      current.lines.push(line);
      if (FENCE.test(line)) inFence = !inFence;
    }
    turns.forEach(function (turn) {
      turn.text = turn.lines.join('\n').replace(/\s+$/, '');
    });
    return turns.filter(function (turn) { return turn.text !== ''; });
  }

  function appendMath(parent, tex, display, source) {
    var holder = document.createElement('span');
    holder.className = display ? 'math-display' : 'math-inline';
    try {
      if (typeof temml === 'undefined' || tex.trim() === '') throw new Error('no math');
      temml.render(tex, holder, { displayMode: display, throwOnError: true });
    } catch (error) {
      holder.textContent = source;
    }
    parent.appendChild(holder);
  }

  // Inline math follows the usual rule that keeps prices as text: the opening $ is not followed
  // by a space, the closing $ is not preceded by a space or followed by a digit, and both are on
  // one line. A backslash before $ gives a plain $.
  function closingDollar(text, from) {
    for (var j = from; j < text.length; j++) {
      var c = text.charAt(j);
      if (c === '\n') return -1;
      if (c === '\\') { j++; continue; }
      if (c === '$') {
        if (/\s/.test(text.charAt(j - 1)) || /[0-9]/.test(text.charAt(j + 1))) return -1;
        return j;
      }
    }
    return -1;
  }

  function appendProse(parent, text) {
    var plain = '';
    function flush() {
      if (plain) parent.appendChild(document.createTextNode(plain));
      plain = '';
    }
    var i = 0;
    while (i < text.length) {
      var c = text.charAt(i);
      if (c === '\\' && text.charAt(i + 1) === '$') {
        plain += '$';
        i += 2;
        continue;
      }
      if (c === '$' && text.charAt(i + 1) === '$') {
        var end = text.indexOf('$$', i + 2);
        if (end > i + 2) {
          // The display block breaks the line itself, so one line break on each side is dropped.
          plain = plain.replace(/\n$/, '');
          flush();
          appendMath(parent, text.slice(i + 2, end), true, text.slice(i, end + 2));
          i = end + 2;
          if (text.charAt(i) === '\n') i++;
          continue;
        }
      } else if (c === '$' && i + 1 < text.length && !/\s/.test(text.charAt(i + 1))) {
        var close = closingDollar(text, i + 1);
        if (close > i + 1) {
          flush();
          appendMath(parent, text.slice(i + 1, close), false, text.slice(i, close + 1));
          i = close + 1;
          continue;
        }
      }
      plain += c;
      i++;
    }
    flush();
  }

  // Splits a turn into prose and fenced code; an unclosed fence runs to the end of the turn.
  function appendTurnBody(parent, text) {
    var lines = text.split('\n');
    var prose = [];
    function flushProse() {
      if (prose.length) appendProse(parent, prose.join('\n'));
      prose = [];
    }
    for (var i = 0; i < lines.length; i++) {
      if (!FENCE.test(lines[i])) {
        prose.push(lines[i]);
        continue;
      }
      var code = [];
      var j = i + 1;
      while (j < lines.length && !/^```\s*$/.test(lines[j])) code.push(lines[j++]);
      flushProse();
      var pre = document.createElement('pre');
      var element = document.createElement('code');
      element.textContent = code.join('\n');
      pre.appendChild(element);
      parent.appendChild(pre);
      i = j;
    }
    flushProse();
  }

  window.sellmaSetTranscript = function (text, selectionAllowed) {
    var root = document.getElementById('transcript');
    while (root.firstChild) root.removeChild(root.firstChild);
    splitTurns(String(text == null ? '' : text)).forEach(function (turn, index, turns) {
      var block = document.createElement(turn.user ? 'span' : 'div');
      if (turn.user) block.className = 'turn-user';
      appendTurnBody(block, turn.text);
      // An answer keeps the blank line that separated it from the next turn.
      if (!turn.user && index < turns.length - 1) block.appendChild(document.createTextNode('\n\n'));
      root.appendChild(block);
    });
    document.body.classList.toggle('selection-allowed', !!selectionAllowed);
    if (!selectionAllowed && window.getSelection) window.getSelection().removeAllRanges();
  };

  // The html element is a block formatting context, so its height includes the margins that
  // collapse out of the transcript, and it does not grow with the viewport.
  window.sellmaContentHeight = function () {
    // At least 1, so that an empty transcript still shrinks the view (the caller ignores 0).
    return Math.max(1, Math.ceil(document.documentElement.getBoundingClientRect().height));
  };
})();
