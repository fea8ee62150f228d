// Sends the access token to /system/login; on success the session is signed in and the setup
// page opens.
document.addEventListener('DOMContentLoaded', function () {
    document.getElementById('login').addEventListener('submit', function (event) {
        event.preventDefault();
        var request = new XMLHttpRequest();
        request.open('GET', '/system/login');
        request.setRequestHeader('X-Access-Token', document.getElementById('token').value);
        request.onload = function () {
            if (request.status === 200) {
                window.location = '/config';
            } else {
                document.getElementById('message').textContent = request.responseText;
            }
        };
        request.send();
    });
});
